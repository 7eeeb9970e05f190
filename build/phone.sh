#!/bin/bash
# The start: builds the app, then runs the phone stand-in (host.Phone) with the stand-in servers;
# it reads commands on standard input and prints the screen after each (see stubs/host/host/Phone.java).
# stubs/host/bin (the logcat stand-in) goes first on the PATH.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
PATH="$PWD/stubs/host/bin:$PATH" exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/host/hosts \
  -Djavax.net.ssl.trustStore=target/host/keystore.p12 -Djavax.net.ssl.trustStorePassword=hostpass -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt) host.Phone
