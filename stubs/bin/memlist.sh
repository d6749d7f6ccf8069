#!/bin/sh
# Stand-in for the agent's memlist.sh (not in the project), which SystemTest_DD runs for the
# Free_memory diagnosis: the 10 processes with the most virtual memory, one a line,
#     <name> <virtual memory in pages> <%mem> <priority>
# from the real process table (ps); blanks in a name become '_'.
pagekb=$(( $(getconf PAGESIZE) / 1024 ))
ps -e -o vsz=,pmem=,pri=,comm= --sort=-vsz | head -10 | awk -v pagekb="$pagekb" '{
	vsz = $1; pmem = $2; pri = $3
	sub(/^ *[^ ]+ +[^ ]+ +[^ ]+ +/, ""); gsub(/ /, "_")
	printf "%s %d %s %s\n", $0, vsz / pagekb, pmem, pri
}'
