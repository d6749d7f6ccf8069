#!/bin/sh
# Stand-in for the agent's cpulist.sh (not in the project), which SystemTest_DD runs for the
# Cpu_util diagnosis: the 10 processes using the most CPU, one a line,
#     <name> <%cpu> <%cpu> <priority>
# from the real process table (ps; %cpu of one CPU, which SystemTest_DD divides by the number of
# CPUs for the second column and shows as it is in the last); blanks in a name become '_'.
ps -e -o pcpu=,pri=,comm= --sort=-pcpu | head -10 | awk '{
	pcpu = $1; pri = $2
	sub(/^ *[^ ]+ +[^ ]+ +/, ""); gsub(/ /, "_")
	printf "%s %s %s %s\n", $0, pcpu, pcpu, pri
}'
