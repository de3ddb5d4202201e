/*
 * Starts the domain tool by running a new DomainExecutor.
 */
package com.fensalor.tools.domain;

public class Main {

    public static void main(String[] args) {
        DomainExecutor exec = new DomainExecutor();
        exec.execute();
    }
}
