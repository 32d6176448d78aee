# Part of the FlexNet stand-in (stubs/flexnet/lmgrd, lmutil), sourced by both: reads a license file into the state.

# read_license PROGRAM LICENSE: writes the vendor (VENDOR or DAEMON line) to $STATE/vendor and one line per feature
# name to $STATE/features: name version expiry count (version and expiry of its first FEATURE/INCREMENT line, counts
# summed); sets $server_host from the SERVER line (default localhost). Comments and the continuation lines after a
# line that ends with \ are skipped.
read_license() {
    local parsed vendor
    [ -f "$2" ] || { echo "$1: can't open the license file $2" >&2; return 1; }
    parsed=$(tr -d '\r' <"$2" | awk '
        cont { cont = /\\[ \t]*$/; next }
        { cont = /\\[ \t]*$/; sub(/\\[ \t]*$/, "") }
        $1 ~ /^#/ || NF == 0 { next }
        ($1 == "VENDOR" || $1 == "DAEMON") && NF >= 2 { print "V", $2 }
        $1 == "SERVER" && NF >= 2 { print "S", $2 }
        ($1 == "FEATURE" || $1 == "INCREMENT") && NF >= 6 { print "F", $2, $4, $5, $6 }')
    vendor=$(awk '$1 == "V" { print $2; exit }' <<<"$parsed")
    [ -n "$vendor" ] || { echo "$1: no VENDOR line in the license file $2" >&2; return 1; }
    server_host=$(awk '$1 == "S" { print $2; exit }' <<<"$parsed")
    [ -n "$server_host" ] || server_host=localhost
    echo "$vendor" >"$STATE/vendor"
    awk '$1 == "F" { if (!($2 in n)) { order[++k] = $2; v[$2] = $3; e[$2] = $4 }
                     n[$2] += ($5 ~ /^[0-9]+$/ ? $5 : 0) }
         END { for (i = 1; i <= k; i++) print order[i], v[order[i]], e[order[i]], n[order[i]] }' <<<"$parsed" >"$STATE/features"
}
