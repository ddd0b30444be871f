#!/bin/sh
# Starts the stand-ins (serve.py: the REELPLAY API, TheSportsDB and ESPN) in the background on 127.0.0.1:443.
# Makes their self-signed certificate (SAN: every host name) and the JVM trust store with keytool into stubs/build/
# (not committed), waits until they answer, and prints the JVM flags (also written to stubs/build/jvm-flags).
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
OUT="$STUBS/build"
PASS=changeit
mkdir -p "$OUT"
if [ ! -s "$OUT/truststore.p12" ]; then
  rm -f "$OUT"/server.p12 "$OUT"/server.pem "$OUT"/cert.pem
  keytool -genkeypair -alias reelplay-stubs -keyalg RSA -keysize 2048 -validity 825 -dname "CN=REELPLAY stand-ins" \
    -ext "SAN=dns:api.cloud.example,dns:api-host.example,dns:www.thesportsdb.com,dns:site.api.espn.com,dns:localhost,ip:127.0.0.1" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
  keytool -exportcert -rfc -alias reelplay-stubs -keystore "$OUT/server.p12" -storepass $PASS -file "$OUT/cert.pem" >/dev/null 2>&1
  openssl pkcs12 -in "$OUT/server.p12" -passin pass:$PASS -nodes -out "$OUT/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias reelplay-stubs -file "$OUT/cert.pem" -keystore "$OUT/truststore.p12" \
    -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
fi
FLAGS="-Djdk.net.hosts.file=$STUBS/hosts -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=$PASS"
echo "$FLAGS" > "$OUT/jvm-flags"
probe() { curl -sf -o /dev/null -o /dev/null --max-time 3 --cacert "$OUT/cert.pem" --resolve api.cloud.example:443:127.0.0.1 \
  --resolve www.thesportsdb.com:443:127.0.0.1 "https://api.cloud.example/api/v1/app-update?client=probe&versionCode=0" \
  "https://www.thesportsdb.com/api/v1/json/123/eventsday.php?d=2025-01-01&s=Soccer"; }
if ! probe; then
  [ -f "$OUT/stubs.pid" ] && kill "$(cat "$OUT/stubs.pid")" 2>/dev/null || true
  cd "$STUBS" && nohup python3 -u serve.py "$OUT/server.pem" "$OUT/server.pem" >"$OUT/stubs.log" 2>&1 &
  echo $! > "$OUT/stubs.pid"
  n=0
  until probe; do
    n=$((n + 1))
    if [ $n -gt 50 ] || ! kill -0 "$(cat "$OUT/stubs.pid")" 2>/dev/null; then echo "stand-ins did not start:" >&2; cat "$OUT/stubs.log" >&2; exit 1; fi
    sleep 0.2
  done
fi
echo "stand-ins up (pid $(cat "$OUT/stubs.pid"), log $OUT/stubs.log). JVM flags:" >&2
echo "$FLAGS"
