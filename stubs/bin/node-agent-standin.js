#!/usr/bin/env node
// Stand-in for the Node.js tracing agent (the module that runs inside a monitored Node.js
// application and offloads its data to the monitoring agent's Node.js socket server,
// AgentNodeSocketServer, port 23700 by default). It is itself a small Node.js application that
// it instruments: an HTTP server whose requests it traces, and (with --workers) a cluster master
// with its workers. Everything it reports is measured in this process: CPU (process.cpuUsage),
// memory (process.memoryUsage, v8 heap statistics), event loop delay (perf_hooks), GC
// (PerformanceObserver "gc" entries), the requests it serves and the HTTP calls they make,
// uncaught errors, and on request of the agent a CPU profile (inspector) or a heap snapshot.
//
// Wire protocol (what NodeClientSocketHandler reads): each message is 5 text lines
//   id:-:<component id>        the monitored component, "[reportingName:port]" of the Node tests
//   event:-:<event type>       infra, btm, error, cpu_dump or memory_dump
//   pid:-:<process id>         (not read by the agent)
//   time:-:<ms since 1970>     (not read by the agent)
//   <data type>:-:<JSON array> [{"infra":{...}}] / [{"btm":{...}}, ...] / [{"infra":{"error":{...}}}]
// For cpu_dump/memory_dump the 5th line is the dump itself (one line), which the agent stores.
// The agent answers with the changed settings of the Node tests as a bare JSON object
// (e.g. {"enable_cpu_profiling":"true","cpu_profiling_duration_(ms)":"2000"}).
//
// Units: cpuUsage userPct/systemPct in % of one CPU over the report interval, userTime/systemTime
// in ms of CPU in the interval; memoryUsage in MB (physical = RSS, max_heap = V8 heap limit,
// non_heap = RSS - V8 heap total); eventloop min/max/sum in s (event loop delay samples), num =
// samples, lag = mean delay in ms; gc counts and times (ms) in the interval, tick = GC runs,
// releasedMem = MB freed by the GC runs; btm resTime in ms.
//
// Usage: node node-agent-standin.js <agentHost> <agentPort> <componentId> [--http-port N]
//        [--workers N] [--interval s] [--slow ms] [--stalled ms]
// HTTP routes of the application: /any/path (200, a small JSON body), /block?ms=N (busy for N
// ms), /call?url=U (makes an HTTP GET to U, reported as an external call), /error (throws an
// uncaught error, which is reported), /missing (404).
'use strict';
const net = require('net');
const http = require('http');
const cluster = require('cluster');
const crypto = require('crypto');
const v8 = require('v8');
const inspector = require('inspector');
const async_hooks = require('async_hooks');
const { monitorEventLoopDelay, PerformanceObserver, constants } = require('perf_hooks');

const args = process.argv.slice(2);
if (args.length < 3) {
	console.error('usage: node-agent-standin.js <agentHost> <agentPort> <componentId> [--http-port N] [--workers N] [--interval s] [--slow ms] [--stalled ms]');
	process.exit(2);
}
const [agentHost, agentPort, componentId] = args;
function opt(name, dflt) {
	const i = args.indexOf(name);
	return i >= 0 && i + 1 < args.length ? Number(args[i + 1]) : dflt;
}
const httpPort = opt('--http-port', 3000);
const workerCount = opt('--workers', 0);
const intervalMs = opt('--interval', 10) * 1000;
const slowMs = opt('--slow', 4000);
const stalledMs = opt('--stalled', 60000);
const isMaster = cluster.isPrimary;
const MB = 1024 * 1024;

function pad(n) { return (n < 10 ? '0' : '') + n; }
function localTime(d) {
	return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' ' +
		pad(d.getHours()) + ':' + pad(d.getMinutes()) + ':' + pad(d.getSeconds());
}
function round(x) { return Math.round(x * 100) / 100; }

// ---- connection to the agent, settings it sends back ----
let socket = null;
let settings = {};
let replyBuf = '';

function connect() {
	const s = net.connect(Number(agentPort), agentHost);
	s.setEncoding('utf8');
	s.on('connect', () => { socket = s; console.log(new Date().toISOString() + ' connected to ' + agentHost + ':' + agentPort + ' as ' + componentId + ' (pid ' + process.pid + ')'); });
	s.on('data', (chunk) => { replyBuf += chunk; readReplies(); });
	s.on('error', (e) => { console.error('agent connection: ' + e.message); });
	s.on('close', () => { socket = null; setTimeout(connect, intervalMs).unref(); });
}

// The replies are JSON objects written back to back; take each complete one.
function readReplies() {
	let depth = 0, inStr = false, esc = false, start = -1;
	for (let i = 0; i < replyBuf.length; i++) {
		const c = replyBuf[i];
		if (inStr) {
			if (esc) esc = false; else if (c === '\\') esc = true; else if (c === '"') inStr = false;
		} else if (c === '"') inStr = true;
		else if (c === '{') { if (depth++ === 0) start = i; }
		else if (c === '}' && --depth === 0) {
			applySettings(JSON.parse(replyBuf.substring(start, i + 1)));
			replyBuf = replyBuf.substring(i + 1);
			i = -1;
		}
	}
}

function applySettings(changed) {
	const before = settings;
	settings = Object.assign({}, settings, changed);
	const on = (k, s) => String(s[k]).toLowerCase() === 'true';
	if (JSON.stringify(before) !== JSON.stringify(settings))
		console.log(new Date().toISOString() + ' settings from the agent: ' + JSON.stringify(settings));
	if (on('enable_cpu_profiling', settings) && !on('enable_cpu_profiling', before))
		takeCpuProfile(Number(settings['cpu_profiling_duration_(ms)']) || 1000);
	if (on('enable_memory_profiling', settings) && !on('enable_memory_profiling', before))
		takeHeapSnapshot();
	blockedThreshold = Number(settings['event_stack_collection_threshold']) || 100;
	setBlockedCollection(on('event_loop_stack_collection', settings));
}

// dataType null: the 5th line is the payload (a dump) itself
function send(eventType, dataType, payload) {
	if (!socket) return false;
	// the agent splits the last line at ":-:"; inside JSON strings it can be written escaped
	const last = dataType === null ? payload : dataType + ':-:' + JSON.stringify(payload).split(':-:').join('\\u003a-\\u003a');
	socket.write('id:-:' + componentId + '\nevent:-:' + eventType + '\npid:-:' + process.pid + '\ntime:-:' +
		Date.now() + '\n' + last + '\n');
	return true;
}

// ---- infra: CPU, memory, event loop, GC of this process ----
let lastCpu = process.cpuUsage();
let lastCpuTime = process.hrtime.bigint();
const elDelay = monitorEventLoopDelay({ resolution: 10 });
elDelay.enable();
let gc = newGc();
let lastHeapUsed = process.memoryUsage().heapUsed;
let blockedAt = [];

function newGc() { return { tick: 0, time: 0, minor: 0, inc: 0, full: 0, minorTime: 0, incTime: 0, fullTime: 0, releasedMem: 0 }; }

new PerformanceObserver((list) => {
	for (const e of list.getEntries()) {
		const kind = e.detail ? e.detail.kind : e.kind;
		gc.tick++;
		gc.time += e.duration;
		if (kind === constants.NODE_PERFORMANCE_GC_MAJOR) { gc.full++; gc.fullTime += e.duration; }
		else if (kind === constants.NODE_PERFORMANCE_GC_INCREMENTAL) { gc.inc++; gc.incTime += e.duration; }
		else { gc.minor++; gc.minorTime += e.duration; }
		const used = process.memoryUsage().heapUsed;
		if (used < lastHeapUsed) gc.releasedMem += (lastHeapUsed - used) / MB;
		lastHeapUsed = used;
	}
}).observe({ entryTypes: ['gc'] });

function infraReport() {
	const now = process.hrtime.bigint();
	const elapsedUs = Number(now - lastCpuTime) / 1000;
	const cpu = process.cpuUsage(lastCpu);
	lastCpu = process.cpuUsage();
	lastCpuTime = now;
	const mem = process.memoryUsage();
	const heap = v8.getHeapStatistics();
	const num = elDelay.count;
	const report = {
		processID: String(process.pid),
		master: isMaster,
		workerCount: isMaster ? Object.keys(cluster.workers || {}).length : 0,
		cpuUsage: {
			userPct: round(cpu.user * 100 / elapsedUs), systemPct: round(cpu.system * 100 / elapsedUs),
			userTime: round(cpu.user / 1000), systemTime: round(cpu.system / 1000)
		},
		memoryUsage: {
			physical: round(mem.rss / MB), max_heap: round(heap.heap_size_limit / MB),
			heap_used: round(heap.used_heap_size / MB),
			free_heap: round((heap.heap_size_limit - heap.used_heap_size) / MB),
			non_heap: round((mem.rss - mem.heapTotal) / MB)
		},
		eventloop: {
			min: num ? elDelay.min / 1e9 : 0, max: num ? elDelay.max / 1e9 : 0, num: num,
			sum: num ? elDelay.mean * num / 1e9 : 0, lag: num ? round(elDelay.mean / 1e6) : 0,
			blockedAt: blockedAt
		},
		gc: {
			tick: gc.tick, time: Math.round(gc.time), minor: gc.minor, inc: gc.inc, full: gc.full,
			minorTime: round(gc.minorTime), incTime: round(gc.incTime), fullTime: round(gc.fullTime),
			releasedMem: round(gc.releasedMem)
		}
	};
	if (send('infra', 'infra', [{ infra: report }])) {
		elDelay.reset();
		gc = newGc();
		blockedAt = [];
	}
}

// ---- where the event loop was blocked (async callbacks longer than the threshold) ----
let blockedThreshold = 100;
const asyncStacks = new Map();
const asyncStart = new Map();
const blockedHook = async_hooks.createHook({
	init(id) { asyncStacks.set(id, new Error().stack.split('\n').slice(2).map((l) => l.trim())); },
	before(id) { asyncStart.set(id, process.hrtime.bigint()); },
	after(id) {
		const t0 = asyncStart.get(id);
		if (t0 === undefined) return;
		asyncStart.delete(id);
		const ms = Number(process.hrtime.bigint() - t0) / 1e6;
		if (ms >= blockedThreshold) blockedAt.push({ time: round(ms), stack: asyncStacks.get(id) || [] });
	},
	destroy(id) { asyncStacks.delete(id); asyncStart.delete(id); }
});
let blockedOn = false;
function setBlockedCollection(on) {
	if (on === blockedOn) return;
	blockedOn = on;
	if (on) blockedHook.enable(); else { blockedHook.disable(); asyncStacks.clear(); asyncStart.clear(); }
}

// ---- dumps the agent asks for ----
function takeCpuProfile(durationMs) {
	const session = new inspector.Session();
	session.connect();
	session.post('Profiler.enable', () => session.post('Profiler.start', () => {
		setTimeout(() => session.post('Profiler.stop', (err, res) => {
			session.disconnect();
			if (!err) send('cpu_dump', null, JSON.stringify(res.profile));
		}), durationMs);
	}));
}

function takeHeapSnapshot() {
	const chunks = [];
	const stream = v8.getHeapSnapshot();
	stream.on('data', (c) => chunks.push(c));
	stream.on('end', () => send('memory_dump', null, JSON.stringify(JSON.parse(Buffer.concat(chunks).toString('utf8')))));
}

// ---- uncaught errors ----
process.on('uncaughtException', (e) => {
	console.error('uncaught error: ' + e.message);
	send('error', 'error', [{ infra: { error: {
		errorTime: localTime(new Date()), message: String(e.message), stack: String(e.stack),
		processID: String(process.pid), master: isMaster, workerCount: isMaster ? Object.keys(cluster.workers || {}).length : 0
	} } }]);
});

// ---- the application and its request tracing ----
let btmBatch = [];

function userAgentParts(ua) {
	const os = /Windows/.test(ua) ? 'Windows' : /Android/.test(ua) ? 'Android' : /iPhone|iPad/.test(ua) ? 'iOS' :
		/Mac OS X/.test(ua) ? 'Mac OS X' : /Linux/.test(ua) ? 'Linux' : 'Unknown';
	const browser = /Edg\//.test(ua) ? 'Edge' : /Chrome\//.test(ua) ? 'Chrome' : /Firefox\//.test(ua) ? 'Firefox' :
		/Safari\//.test(ua) ? 'Safari' : /curl\//.test(ua) ? 'curl' : 'Unknown';
	const device = /Mobile|Android|iPhone/.test(ua) ? 'Mobile' : os === 'Unknown' ? 'Unknown' : 'Computer';
	return { os, browser, device };
}

function traceRequest(req, res, start, started, calls) {
	const uri = req.url.split('?')[0];
	const query = req.url.indexOf('?') >= 0 ? req.url.substring(req.url.indexOf('?') + 1) : '-';
	const ua = req.headers['user-agent'] || '-';
	const cookie = req.headers['cookie'] || '';
	const session = /(?:^|;\s*)(?:sessionid|connect\.sid)=([^;]+)/i.exec(cookie);
	const parts = userAgentParts(ua);
	btmBatch.push({ btm: {
		uri: uri, statusCode: res.statusCode, queryString: query, remote_host: req.socket.remoteAddress || '-',
		sessid: session ? session[1] : '-', referer: req.headers['referer'] || '-', method: req.method,
		headers: JSON.stringify(req.headers), cookies: cookie || '-',
		tz: Intl.DateTimeFormat().resolvedOptions().timeZone, userAgent: ua,
		threadGuid: crypto.randomUUID(), threadId: String(process.pid),
		resTime: Math.round(Number(process.hrtime.bigint() - start) / 1e6), reqType: 'Web',
		slowThreshOld: String(slowMs), stallThreshOld: String(stalledMs),
		device: parts.device, os: parts.os, browser: parts.browser,
		// per-request CPU, wait and block times are not measured: -1
		cpuTime: '-1', waitTime: '-1', blockTime: '-1',
		reqTime: localTime(started), eg_guid: crypto.randomUUID(), nodeOrder: '1',
		externalCallDetails: calls.length ? { http: calls } : null
	} });
}

function outboundCall(url, calls, done) {
	const t0 = process.hrtime.bigint();
	const record = (statusCode, error) => {
		const call = { resTime: Math.round(Number(process.hrtime.bigint() - t0) / 1e6), uri: url, method: 'GET', nodeOrder: String(calls.length + 1), statusCode: statusCode };
		if (error) call.error = error;
		calls.push(call);
		done(statusCode);
	};
	http.get(url, (r) => { r.resume(); r.on('end', () => record(r.statusCode, r.statusCode === 404 ? 'Not Found: ' + url : null)); })
		.on('error', (e) => record(0, e.message));
}

function handle(req, res) {
	const start = process.hrtime.bigint();
	const started = new Date();
	const calls = [];
	res.on('finish', () => traceRequest(req, res, start, started, calls));
	const u = new URL(req.url, 'http://localhost');
	if (u.pathname === '/block') {
		const until = Date.now() + (Number(u.searchParams.get('ms')) || 200);
		while (Date.now() < until) { /* keeps the event loop busy */ }
		res.end('blocked\n');
	} else if (u.pathname === '/call') {
		outboundCall(u.searchParams.get('url') || ('http://127.0.0.1:' + httpPort + '/'), calls, (sc) => {
			res.end(JSON.stringify({ calledStatus: sc }) + '\n');
		});
	} else if (u.pathname === '/error') {
		res.statusCode = 500;
		res.end('error\n');
		setImmediate(() => { throw new Error('Error thrown by ' + req.url); });
	} else if (u.pathname === '/missing') {
		res.statusCode = 404;
		res.end('not found\n');
	} else {
		res.setHeader('content-type', 'application/json');
		res.end(JSON.stringify({ path: u.pathname, pid: process.pid, time: new Date().toISOString() }) + '\n');
	}
}

// ---- start ----
connect();
setInterval(infraReport, intervalMs);
setInterval(() => { if (btmBatch.length && send('btm', 'btm', btmBatch)) btmBatch = []; }, 1000);

if (isMaster && workerCount > 0) {
	for (let i = 0; i < workerCount; i++) cluster.fork();
	console.log('master ' + process.pid + ' started ' + workerCount + ' workers serving http://127.0.0.1:' + httpPort + '/');
} else {
	http.createServer(handle).listen(httpPort, '127.0.0.1', () => {
		if (isMaster) console.log('serving http://127.0.0.1:' + httpPort + '/ (pid ' + process.pid + ')');
	});
}
