package com.fensalor.connector;

import com.fensalor.server.Config;

import java.util.concurrent.CountDownLatch;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * The message-driven bean of JcaScenario (declared by the ejb-jar.xml that JcaJobTest writes):
 * records the text of the message it receives and whether a transaction was active.
 */
public class RecordingMDB implements MessageListener {
    static final CountDownLatch received = new CountDownLatch(1);
    static volatile String text;
    static volatile boolean inTransaction;

    public void onMessage(Message message) {
        try {
            text = ((TextMessage) message).getText();
            inTransaction = Config.getTransactionManager().getTransaction() != null;
        } catch (Exception e) {
            text = e.toString();
        }
        received.countDown();
    }
}
