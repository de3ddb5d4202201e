package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.util.StringManager;

/**
 * Base of the generators of one bean: verify checks the bean against the rules of its kind and
 * reports through the environment; generate emits the classes of its views.
 */
abstract class EJBGenerator {
    protected Environment env;
    protected EJBModel model;

    static StringManager sm = StringManager.getManager();

    EJBGenerator(Environment env, EJBModel model) {
        this.env = env;
        this.model = model;
    }

    /** Checks the bean; errors are counted by the environment. */
    abstract void verify();

    /** Generates the classes for Environment.SERVER or Environment.CLIENT. */
    abstract void generate(int mode);
}
