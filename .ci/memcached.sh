#!/usr/bin/env bash
# The memcached session store test (SessionStoreJobsTest) starts /usr/bin/memcached itself, on a free
# loopback port, and skips without it: this installs the Debian package when it is missing.
command -v memcached >/dev/null || [ -x /usr/bin/memcached ] ||
  (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq memcached) >/dev/null 2>&1 ||
  echo "memcached: could not install memcached"
