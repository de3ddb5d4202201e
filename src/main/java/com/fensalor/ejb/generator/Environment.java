/*
 * Holds generation settings and forwards class definition and diagnostics during EJB code
 * generation. A public root instance keeps the option values. generate wraps it in a private child
 * bound to the module's class loader; the child's setting accessors, addClass, error and warning
 * delegate to the root, while the child keeps its own error count for the run. generate populates
 * the module's abstract schemas, then builds and verifies one generator per bean. It throws
 * EJBGenException if any errors were reported, and otherwise generates each bean unless only
 * verification was requested.
 */
package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPException;
import com.fensalor.ejb.persistence.CMPExceptionListener;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.util.List;

public class Environment {

    /**
     * Mode values for generate: VERIFY stops after verification, while SERVER and CLIENT are
     * passed on to each generator's generate.
     */
    public static final int SERVER = 1;
    public static final int CLIENT = 2;
    public static final int VERIFY = 3;

    /**
     * Parent environment; null on the root, where delegated calls fall back to the local fields or
     * do nothing.
     */
    private Environment env;          //构建环境
    private ClassLoader loader;       //添加类时使用的类加载器
    private boolean cmp11Promotion = true;
    private boolean enablePassByReference = false;
    /**
     * Errors reported through this instance; when a child forwards an error, the parent's count
     * rises too.
     */
    private int errors;

    private static StringManager sm = StringManager.getManager();

    /**
     * 用于生成类使用的构建环境.
     */
    public Environment() {
    }

    /**
     * 添加class时调用.
     *
     * @param name  类名
     * @param data  生成的class数据
     * @return 返回添加的类
     */
    public Class addClass(String name, byte[] data, Class resolveWith, boolean forceReload) {
        // The root has no parent, so it defines nothing and returns null.
        if (env != null){
            return env.addClass(name, data, resolveWith, forceReload);
        } else {
            return null;
        }
    }

    public void error(String message) {
        errors++;
        if (env != null) {
            env.error(message);
        }
    }

    public void warning(String message) {
        if (env != null) {
            env.warning(message);
        }
    }

    /// 生成类使用的类加载器和构建环境.
    private Environment(Environment env, ClassLoader loader) {
        this.env = env;
        this.loader = loader;
        this.errors = 0; // reset error count
    }

    public final Class loadClass(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }

    public boolean getCmp11Promotion() {
        if (env != null) {
            return env.getCmp11Promotion();
        } else {
            return cmp11Promotion;
        }
    }

    public void setCmp11Promotion(boolean cmp11Promotion) {
        if (env != null) {
            env.setCmp11Promotion(cmp11Promotion);
        } else {
            this.cmp11Promotion = cmp11Promotion;
        }
    }
    
    public boolean getEnablePassByReference() {
        if (env != null) {
            return env.getEnablePassByReference();
        } else {
            return enablePassByReference;
        }
    }

    public void setEnablePassByReference(boolean enablePassByReference) {
        if (env != null) {
            env.setEnablePassByReference(enablePassByReference);
        } else {
            this.enablePassByReference = enablePassByReference;
        }
    }

    /**
     * Invoke the EJB Compiler.
     * @param module  the deploy module of the jar file
     * @param mode    SERVER, CLIENT or VERIFY generate
     * @exception EJBGenException   If an error occurs whilst compiling
     */
    public final void generate(EJBModule module, int mode) throws EJBGenException {
        // The child starts with a zero error count. The listener below captures this local rather
        // than the field, so schema description errors count against this run.
        Environment env = new Environment(this, module.getClassLoader());
        List generators = Utils.newList();

        // 处理数据库描述符
        CMPExceptionListener listener = new CMPExceptionListener() {
            @Override
            public void descriptionErrorOccurred(CMPException e) {
                env.error(e.getMessage());
            }
        };
        try {
            module.populateAbstractSchemas(listener, env.loader);
        } catch (ClassNotFoundException e) {
            throw new EJBGenException(sm.get("CLASS_NOT_FOUND", e.getMessage()));
        } catch (CMPException e) {
            throw new EJBGenException(e.getMessage());
        }

        // check to verify the sources for errors and generate class skeletal structure
        if (env.errors == 0) {
            for (EJBModel model : module.getEjbList()) {
                EJBGenerator generator;
                if (model.isMessageDriven()) {
                    generator = new MessageDrivenGenerator(env, model);
                } else {
                    generator = new ClientDrivenGenerator(env, model);
                }
                generator.verify();
                generators.add(generator);
            }
        }

        // For example, one error throws FOUND_1_ERROR, and three errors throw FOUND_ERRORS with 3.
        if (env.errors == 1) {
            throw new EJBGenException(sm.get("FOUND_1_ERROR"));
        } else if (env.errors > 1) {
            throw new EJBGenException(sm.get("FOUND_ERRORS", new Integer(env.errors)));
        }

        // The promotion check runs before any generator's generate call.
        if (mode != VERIFY) {
            // check orphan CMP 1.1 bean promotion.
            checkCmp11Promotion(module);

            // generate the EJBs
            for (EJBGenerator generator : (List<EJBGenerator>) generators) {
                generator.generate(mode);
            }
        }
    }

    /**
     * Disables CMP 1.1 promotion for CMP 1.1 beans whose bean classes are
     * related to each other by inheritance.
     */
    private void checkCmp11Promotion(EJBModule module) {
        // Collects the schemas of entity beans that are not CMP 2.0.
        List<AbstractSchema> cmp11s = Utils.newList();
        for (EJBModel model : module.getEjbList()) {
            if (model instanceof EntityBeanModel) {
                AbstractSchema schema = ((EntityBeanModel)model).getAbstractSchema();
                if (schema != null && !schema.isCMP20)
                    cmp11s.add(schema);
            }
        }
        for (AbstractSchema b : cmp11s) {
            for (AbstractSchema d : cmp11s) {
                // Any ordered pair where b's bean class is the same as, or a superclass of, d's
                // disables promotion for both. With Base and Sub extends Base, the pair (Base,
                // Sub) marks both; two distinct schemas sharing one class also match each other.
                if (b != d && b.ejbClass.isAssignableFrom(d.ejbClass)) {
                    b.model.setProperty("cmp11-promotion", "false");
                    d.model.setProperty("cmp11-promotion", "false");
                }
            }
        }
    }
}
