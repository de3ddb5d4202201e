package com.fensalor.connector;

import com.fensalor.connector.work.WorkManagerFactory;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.server.Config;
import com.fensalor.server.ServerProcess;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkManager;

/**
 * Main class of the server JVM that JcaJobTest starts: boots the server on the domain given by
 * com.fensalor.domain.home, deploys the resource adapter archive args[0] (ActiveMQ's, with a
 * META-INF/fensalor-ra.xml binding its factory at jms/ConnectionFactory) and the EJB jar mdb.jar
 * beside it (RecordingMDB on the adapter), uses them as an application would, undeploys them and prints "RESULT key value" lines.
 */
public class JcaScenario {
    public static void main(String[] args) throws Exception {
        boolean started = ServerProcess.boot();
        result("started", started);
        try {
            run(new File(args[0]));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            result("error", t);
        }
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    static void run(File rar) throws Exception {
        J2EEDeployer deployer = (J2EEDeployer) Config.getService(J2EEDeployer.OBJECT_NAME);
        deployer.deploy(rar);

        // the factory of the adapter, looked up in JNDI, sends a message
        ConnectionFactory cf = (ConnectionFactory) new InitialContext().lookup("jms/ConnectionFactory");
        Connection c = cf.createConnection();
        try {
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("fensalor.jca");
            MessageProducer p = s.createProducer(q);
            p.send(s.createTextMessage("hello adapter"));
            MessageConsumer consumer = s.createConsumer(q);
            TextMessage m = (TextMessage) consumer.receive(10000);
            result("received", m == null ? null : m.getText());
        } finally {
            c.close();
        }

        // work given to the adapters' work manager runs; the pool's statistics show
        WorkManager wm = WorkManagerFactory.getWorkManager("default");
        final AtomicBoolean ran = new AtomicBoolean();
        wm.doWork(new Work() {
            public void run() {
                ran.set(true);
            }
            public void release() {
            }
        });
        result("workRan", ran.get());
        MBeanServer mbs = Config.getMBeanServer();
        ObjectName on = resource(mbs);
        result("useCount", mbs.getAttribute(on, "UseCount"));
        result("createCount", mbs.getAttribute(on, "CreateCount"));

        // a message-driven bean activated on the adapter receives a message, in a
        // transaction
        File mdb = new File(rar.getParentFile(), "mdb.jar");
        deployer.deploy(mdb);
        c = cf.createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            s.createProducer(s.createQueue("fensalor.mdb")).send(s.createTextMessage("hello bean"));
        } finally {
            c.close();
        }
        RecordingMDB.received.await(20, TimeUnit.SECONDS);
        result("mdbReceived", RecordingMDB.text);
        result("mdbInTransaction", RecordingMDB.inTransaction);
        deployer.undeploy(mdb);

        // undeploying stops the adapter and unbinds its factory
        deployer.undeploy(rar);
        result("resourceAfterUndeploy", resource(mbs));
        try {
            new InitialContext().lookup("jms/ConnectionFactory");
            result("boundAfterUndeploy", true);
        } catch (NameNotFoundException e) {
            result("boundAfterUndeploy", false);
        }
    }

    static ObjectName resource(MBeanServer mbs) throws Exception {
        Set<ObjectName> names = mbs.queryNames(
            new ObjectName("j2ee:j2eeType=JCAResource,name=jms/ConnectionFactory,*"), null);
        return names.isEmpty() ? null : names.iterator().next();
    }

    static void result(String key, Object value) {
        System.out.println("RESULT " + key + " " + value);
    }
}
