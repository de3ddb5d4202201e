/*
 * Checks that a message-driven bean class follows the structural rules for its EJB version,
 * reporting each problem through env.error rather than throwing, so one run can collect several
 * errors. verify checks the class modifiers and the public no-argument constructor, then resolves
 * the messaging interface, which defaults to the JMS MessageListener. For versions below 3 it
 * applies the older rules; for later versions it compares each method of a bean that does not
 * implement the interface, one at a time, through checkEJBMethod. generate produces nothing for
 * this kind of bean.
 */
package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.ejb.MessageDrivenBean;
import javax.jms.MessageListener;

final class MessageDrivenGenerator extends EJBGenerator
{
    MessageDrivenGenerator(Environment env, EJBModel model) {
        super(env, model);
    }

    /**
     * 验证消息驱动Bean
     */
    @Override
    void verify() {
        // Evaluated only when assertions are enabled, so callers must still pass a message-driven
        // model, because the model is cast to MessageDrivenBeanModel below.
        assert model.isMessageDriven();

        Class cls = model.getEjbClass();
        String ejbName = cls.getName();

        int mod = cls.getModifiers();
        if (!Modifier.isPublic(mod)) {
            env.error(sm.get("ejbc.011", ejbName));
        }

        if (Modifier.isAbstract(mod)) {
            env.error(sm.get("ejbc.012", ejbName));
        }

        // With no arguments, getConstructor finds only a public no-argument constructor, so a
        // non-public one is reported as missing.
        try {
            cls.getConstructor();
        } catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.004", ejbName));
        }

        Class messagingType = null;
        String messagingTypeString = ((MessageDrivenBeanModel)model).getMessagingType();
        if (messagingTypeString == null) {
            // jms listener class
            messagingType = MessageListener.class;
        } else try {
            messagingType = env.loadClass(messagingTypeString);
        } catch (ClassNotFoundException ex) {
            env.error(sm.get("CLASS_NOT_FOUND", messagingTypeString));
            // Stops here because messagingType is still null, and every later check depends on it.
            return;
        }

        // Below version 3 the bean must implement both MessageDrivenBean and the messaging
        // interface, and expose a public no-argument ejbCreate, which getMethod also finds when it
        // is inherited.
        if (model.getMajorVersion() < 3) {
            if (!MessageDrivenBean.class.isAssignableFrom(cls))
                env.error(sm.get("ejbc.016", ejbName, MessageDrivenBean.class.getName()));
            if (!messagingType.isAssignableFrom(cls))
                env.error(sm.get("ejbc.016", ejbName, messagingType.getName()));
            try {
                cls.getMethod("ejbCreate");
            } catch (NoSuchMethodException ex) {
                env.error(sm.get("ejbc.020", ejbName));
            }
        }
        else if (!messagingType.isAssignableFrom(cls)) {
            // ejb3的Bean不一定实现接口MessageListener,可以自定义接口,
            // 但必须要验证接口方法在ejb实现类是否存在.
            // 用接口类(一般MessageListener)的方法列表进行验证
            Method[] methods = messagingType.getMethods();
            // getMethods on an interface also returns methods from its superinterfaces, so each
            // listener method, such as onMessage, needs a public match in the bean.
            for (Method method: methods) {
                checkEJBMethod(cls, method);
            }
        }
    }

    /**
     * Reports the ways the bean's public counterpart of one interface method falls short; a
     * missing method ends the check early, since nothing else can be compared.
     */
    private void checkEJBMethod(Class ejbImpl, Method method) {
        Method m;
        try {
            m = ejbImpl.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.006",
                             new Object[] { method.getName(), // % 0
                                            ejbImpl.getName(), // % 1
                                            method.getName(), // % 2
                                            method.getDeclaringClass().getName() // % 3
                             }));
            return;
        }

        int modifiers = m.getModifiers();
        if (!Modifier.isPublic(modifiers) ||
            Modifier.isStatic(modifiers) ||
            Modifier.isAbstract(modifiers)) {
            env.error("The EJB method " + m.getName()
                      + " cannot be a static or abstract method.");
        }

        // Return types are compared by identity, so a narrower covariant return type in the bean
        // is also reported as a mismatch.
        if (method.getReturnType() != m.getReturnType()) {
            env.error(sm.get("ejbc.005",
                             new Object[] {
                                 method.getName(), // % 0
                                 ejbImpl.getName(), // % 1
                                 method.getReturnType().getName() // % 2
                             }));
        }
        Class[] exceptions = m.getExceptionTypes();
        Class[] exceptionTypes = method.getExceptionTypes();
        // Each checked exception the bean method declares must equal or extend one declared by the
        // interface method. For example, FileNotFoundException passes against IOException, but
        // MessageListener.onMessage declares none, so any checked exception there is reported.
        for  (Class exc : exceptions) {
            if (RuntimeException.class.isAssignableFrom(exc)
                || Error.class.isAssignableFrom(exc)) {
                continue;
            }
            boolean found = false;
            for (Class expt : exceptionTypes) {
                if (expt.isAssignableFrom(exc)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                env.error(sm.get("ejbc.010",
                                 new Object[] {
                                     m.getName(), // % 0
                                     ejbImpl.getName(), // % 1
                                     exc.getName(), // % 2
                                     method.getName(), // % 3
                                     method.getDeclaringClass().getName()// % 4
                                 }));
        }
        return;
    }

    /**
     * 消息驱动Bean无需生成代理类
     */
    @Override
    void generate(int index) {
    }
}
