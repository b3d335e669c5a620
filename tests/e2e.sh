#!/usr/bin/env bash
# One end-to-end check a job: starts Keycloak by the README's start command on localhost, sets up a
# realm "node" for this node and a realm "remote" for the remote node with kcadm.sh, tries each job
# with curl, stops Keycloak and ends with "N passed, N failed".
set -uo pipefail
cd "$(dirname "$0")/.."
kc=target/keycloak-26.5.6
base=http://localhost:8080
passed=0 failed=0

if curl -s -o /dev/null "$base"; then echo "something already listens on $base" >&2; exit 1; fi
mkdir -p target
setsid ./start.sh > target/e2e-keycloak.log 2>&1 &
kc_pid=$!
trap 'kill -- -$kc_pid 2>/dev/null; wait $kc_pid 2>/dev/null' EXIT
for _ in $(seq 300); do curl -sf -o /dev/null "$base/realms/master" && break; sleep 1; done

check() { # check NAME COMMAND...: counts COMMAND's outcome
	if "${@:2}"; then passed=$((passed + 1)); echo "ok     $1"; else failed=$((failed + 1)); echo "FAILED $1"; fi
}
kcadm() { "$kc/bin/kcadm.sh" "$@" --config target/kcadm.config; }
json() { python3 -c "import json,sys; d=json.load(sys.stdin); v=($1); print(v if isinstance(v, str) else repr(v))"; } # json EXPR: EXPR of the JSON d on stdin
claims() { # the payload of the JWT on stdin
	local payload; payload=$(cut -d. -f2 | tr '_-' '/+')
	while (( ${#payload} % 4 )); do payload+="="; done
	base64 -d <<< "$payload"
}
token() { # token REALM USER: an access token of USER, through the public client "app"
	curl -s "$base/realms/$1/protocol/openid-connect/token" -d grant_type=password -d client_id=app \
		-d username="$2" -d password=secret | json 'd["access_token"]'
}
introspect() { # introspect TOKEN [REALM]: the answer of REALM (default node) with the hint
	curl -s -u tip:tip-secret "$base/realms/${2:-node}/protocol/openid-connect/token/introspect" \
		-d token_type_hint=eosc_node_access_token --data-urlencode token="$1" -w '\n%{http_code}'
}
user() { # user REALM NAME: creates an enabled user with password "secret" and prints its id
	kcadm create users -r "$1" -s username="$2" -s enabled=true -s firstName="$2" -s lastName=Test \
		-s email="$2@example.org" -s emailVerified=true -i
	kcadm set-password -r "$1" --username "$2" --new-password secret
}

kcadm config credentials --server "$base" --realm master --user admin --password admin
for realm in node remote; do
	kcadm delete "realms/$realm" 2>/dev/null
	kcadm create realms -s realm="$realm" -s enabled=true
	kcadm create clients -r "$realm" -s clientId=app -s publicClient=true -s directAccessGrantsEnabled=true
	kcadm create clients -r "$realm" -s clientId=tip -s publicClient=false -s secret=tip-secret
done

# Job 1 and 2: delete an account, and its avatar
node_id=$(kcadm get realms/node --fields id | json 'd["id"]')
alice=$(user node alice)
user node bob > /dev/null
avatar="$kc/data/avatars/$node_id/$alice"
mkdir -p "$(dirname "$avatar")" && printf 'image' > "$avatar"
delete_account() { curl -s -o /dev/null -w '%{http_code}' -X DELETE "$@" "$base/realms/node/delete-account"; } # its status
check "delete-account without a token answers 401" test "$(delete_account)" = 401
check "delete-account with a bad token answers 401" test "$(delete_account -H 'Authorization: Bearer not.a.token')" = 401
check "delete-account with alice's token answers 204" \
	test "$(delete_account -H "Authorization: Bearer $(token node alice)")" = 204
check "alice is gone, bob stays" \
	test "$(kcadm get users -r node --fields username | json 'sorted(u["username"] for u in d)')" = "['bob']"
check "alice's avatar is gone" test ! -e "$avatar"

# Job 4: entitlements of groups and roles, in the remote node's tokens
kcadm create clients -r remote -s clientId=/vo
kcadm create clients -r remote -s clientId=%2Fvo%2Fsub
vo=$(kcadm get clients -r remote -q clientId=/vo --fields id | json 'd[0]["id"]')
sub=$(kcadm get clients -r remote --fields id,clientId | json '[c["id"] for c in d if c["clientId"]=="%2Fvo%2Fsub"][0]')
kcadm create "clients/$vo/roles" -r remote -s name=member
kcadm create "clients/$sub/roles" -r remote -s name=reader
kcadm create roles -r remote -s name=staff
carol=$(user remote carol)
parent=$(kcadm create groups -r remote -s name=parent -i)
child=$(kcadm create "groups/$parent/children" -r remote -s name=child -i)
kcadm create "users/$carol/role-mappings/clients/$vo" -r remote -f - <<< "[$(kcadm get "clients/$vo/roles/member" -r remote)]"
kcadm create "groups/$parent/role-mappings/clients/$sub" -r remote -f - <<< "[$(kcadm get "clients/$sub/roles/reader" -r remote)]"
kcadm add-roles -r remote --uusername carol --rolename staff
kcadm update "users/$carol/groups/$child" -r remote -n
app=$(kcadm get clients -r remote -q clientId=app --fields id | json 'd[0]["id"]')
kcadm create "clients/$app/protocol-mappers/models" -r remote -s name=entitlements -s protocol=openid-connect \
	-s protocolMapper=d4science-eosc-groups-and-roles-mapper -s 'config."urn.namespace"=example.org' \
	-s 'config."claim.name"=entitlements' -s config.multivalued=true -s 'config."add.compatibility.claim"=true' \
	-s 'config."access.token.claim"=true' -s 'config."introspection.token.claim"=true'
remote_token=$(token remote carol)
expected="['urn:example.org:group:vo:role=member', 'urn:example.org:group:vo:sub:role=reader']"
check "entitlements in the remote token" test "$(claims <<< "$remote_token" | \
	json 'sorted(d["entitlements"]), sorted(d["eduperson_entitlement"])')" = "($expected, $expected)"

# Job 3: introspect tokens of this node and of other nodes
check "a token of this node gets the standard answer" \
	test "$(introspect "$(token node bob)" | head -1 | json 'd["active"], d["username"]')" = "(True, 'bob')"
check "a remote token gets the remote answer with the rules applied" test "$(introspect "$remote_token" | head -1 | \
	json '"email" in d, "entitlements" in d, sorted(d["node_entitlements"]), d["azp"], d["username"]')" = \
	"(False, False, ['urn:example.org:group:vo:sub:role=reader', 'urn:node.example.org:group:vo:role=member'], 'remote-app', 'carol')"
check "a token of another realm here, introspected there, gets that realm's standard answer" \
	test "$(introspect "$remote_token" remote | head -1 | json 'd["active"], d["azp"]')" = "(True, 'app')"
unknown="e30.$(printf '{"iss":"http://localhost:1/realms/unknown"}' | base64 -w0 | tr '+/' '-_' | tr -d =).c2ln"
check "a token of an unknown issuer is inactive" test "$(introspect "$unknown" | head -1 | json 'd')" = "{'active': False}"
check "a string that is not a token is refused" test "$(introspect not-a-token | tail -1)" = 400

echo "$passed passed, $failed failed"
[ "$failed" = 0 ]
