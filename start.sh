#!/usr/bin/env bash
# Builds the provider jar, fetches Keycloak 26.5.6 with Maven into target/, puts the jar into its
# providers/ and starts it in dev mode on localhost:8080 with the TIP configuration of the
# introspection provider.
# Usage: ./start.sh [TIP YAML file]   (default: the sample 004_tip/tip.yaml)
set -euo pipefail
tip=$(realpath "${1:-$(dirname "$0")/004_tip/tip.yaml}")
cd "$(dirname "$0")"
kc=target/keycloak-26.5.6
mvn -q -B package -DskipTests
[ -d "$kc" ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
  -Dartifact=org.keycloak:keycloak-quarkus-dist:26.5.6:zip -DoutputDirectory=target
cp target/security-keycloak-providers.jar "$kc/providers/"
export KC_BOOTSTRAP_ADMIN_USERNAME="${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}"
export KC_BOOTSTRAP_ADMIN_PASSWORD="${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}"
exec "$kc/bin/kc.sh" start-dev --http-host=localhost \
  --spi-oauth2-token-introspection--eosc_node_access_token--yaml-config-file="$tip"
