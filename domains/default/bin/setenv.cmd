@echo off
rem The install home, the folder and the name of this domain (the domain wizard sets these three lines).
set FENSALOR_HOME=..\..
set DOMAIN_HOME=.
set DOMAIN_NAME=default
