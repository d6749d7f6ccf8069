/*
 * Stand-in for the product's RUM JavaScript agent (can't be had): include it in a monitored page
 *   <script>var RUM_CONFIG = {app: "shop", grp: "Catalog", user: "alice"};</script>
 *   <script src="/rum.js"></script>
 * After the page has loaded it reports the page view as a beacon request
 *   GET /rum-beacon?app=..&url=..&type=page|iframe&grp=..&sid=..&user=..&rs=..&...&le=..
 * with the page's navigation timing in ms after the navigation started (the fields RUMMeasureData
 * reads), and, when a JavaScript error happened before, its type, message and file
 * (etype, emsg, efile). The session id is kept in the cookie rum_sid. The web server logs the
 * beacons for the RUM tests (see EgRUMBase).
 */
(function () {
	var cfg = window.RUM_CONFIG || {};
	var error = null;
	window.addEventListener("error", function (e) {
		if (!error)
			error = {type: (e.error && e.error.name) || "Error", msg: e.message || "", file: e.filename || ""};
	});
	function sid() {
		var m = document.cookie.match(/(?:^|; )rum_sid=([^;]*)/);
		if (m)
			return m[1];
		var id = Date.now().toString(36) + Math.random().toString(36).substring(2, 10);
		document.cookie = "rum_sid=" + id + "; path=/";
		return id;
	}
	window.addEventListener("load", function () {
		setTimeout(function () {
			var t = performance.timing, n = t.navigationStart;
			function rel(v) { return v > 0 ? v - n : 0; }
			var q = {app: cfg.app || location.hostname, url: location.href, type: window.self === window.top ? "page" : "iframe",
				grp: cfg.grp || "", sid: sid(), user: cfg.user || "",
				rs: rel(t.redirectStart), re: rel(t.redirectEnd), fs: rel(t.fetchStart),
				dls: rel(t.domainLookupStart), dle: rel(t.domainLookupEnd), cs: rel(t.connectStart), ce: rel(t.connectEnd),
				ss: rel(t.secureConnectionStart), qs: rel(t.requestStart), ps: rel(t.responseStart), pe: rel(t.responseEnd),
				dl: rel(t.domLoading), di: rel(t.domInteractive), dc: rel(t.domContentLoadedEventEnd),
				dcp: rel(t.domComplete), le: rel(t.loadEventEnd)};
			if (error) {
				q.etype = error.type;
				q.emsg = error.msg;
				q.efile = error.file;
			}
			var parts = [];
			for (var k in q)
				parts.push(k + "=" + encodeURIComponent(q[k]));
			new Image().src = "/rum-beacon?" + parts.join("&");
		}, 0);
	});
})();
