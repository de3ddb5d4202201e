package com.fensalor.cdi.web;

import javax.inject.Inject;

/** A bean whose @Inject field no bean satisfies; a WAR that holds it is refused. */
public class Lost {
    @Inject
    Runnable task;
}
