#!/usr/bin/env bash
# Tests that start an outside program themselves, on a free loopback port, and skip without it:
# the memcached session store test (SessionStoreJobsTest, /usr/bin/memcached) and the AJP13 test
# (HttpJobsTest, Apache httpd with mod_jk). This installs the Debian packages when they are missing.
PKGS=""
command -v memcached >/dev/null || [ -x /usr/bin/memcached ] || PKGS="$PKGS memcached"
[ -x /usr/sbin/apache2 ] || PKGS="$PKGS apache2"
[ -f /usr/lib/apache2/modules/mod_jk.so ] || PKGS="$PKGS libapache2-mod-jk"
[ -z "$PKGS" ] ||
  (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PKGS) >/dev/null 2>&1 ||
  echo "test-packages: could not install$PKGS"
