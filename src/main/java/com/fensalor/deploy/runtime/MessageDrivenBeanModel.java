/*
 * Deployment model of one message-driven bean: readXml fills it from the bean's standard
 * descriptor, readConfig layers server configuration on top, and writeConfig writes that
 * configuration back out. Destination type, durability and acknowledge mode carry defaults that
 * the descriptor can replace, and a destination link can be resolved to a MessageDestination whose
 * JNDI name then takes over. getActivationConfigProperties merges explicit activation-config
 * entries with these fields into one map keyed by property name.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.MessageDrivenBeanStats;
import com.fensalor.util.StringManager;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the deployment information of a message driven bean.
 */

public class MessageDrivenBeanModel extends EJBModel implements Resolveable {

  /**
   * Set from transaction-type in readXml; stays false when that element is absent.
   */
  boolean isBMT = false;

  String messagingType = null;

  /**
   * Defaults used when the descriptor does not name them; the readXml loop overwrites each one
   * when its element appears.
   */
  String destinationType = "javax.jms.Queue";

  String selector = null;

  String durability = "NonDurable";

  String ackMode = "Auto-acknowledge";

  String connectionFactoryJNDIName;

  String destination;

  String clientId;

  String subscriptionName;

  String destinationLink;

  /**
   * Set by resolve; when present its JNDI name replaces destination in getDestination and in the
   * activation properties.
   */
  MessageDestination referent;

  String resourceAdapterModule = null;
  /**
   * Null until an activation-config element is read; readXml replaces it, readConfig merges into
   * it.
   */
  Map<String, String> activationConfigProperties = null;

  private static StringManager sm =
      StringManager.getManager();

  public MessageDrivenBeanModel(EJBModule mod) {
    super(mod);
  }

  public MessageDrivenBeanModel(EJBModule mod, XmlReader xr) throws
      IOException, ScanException {
    super(mod);
    readXml(xr);
  }

  public String getJ2eeType() {
    return "MessageDrivenBean";
  }

  public String getType() {
    return "MessageDriven";
  }

  public boolean isRemote() {
    return false;
  }

  public boolean isLocal() {
    return false;
  }

  public boolean isBeanManagedTx() {
    return isBMT;
  }

  public String getMessagingType() {
    return messagingType;
  }

  public String getDestinationType() {
    return destinationType;
  }

  public String getDestination() {
    // A resolved referent wins over the configured destination-name.
    return referent != null ? referent.getJndiName() : destination;
  }

  public String getMessageSelector() {
    return selector;
  }

  public String getSubscriptionDurability() {
    return durability;
  }

  public String getAcknowledgeMode() {
    return ackMode;
  }

  public String getClientId() {
    return clientId;
  }

  public String getSubscriptionName() {
    return subscriptionName;
  }

  public String getConnectionFactoryJNDIName() {
    return connectionFactoryJNDIName;
  }

  public String getResourceAdapterModule() {
    return resourceAdapterModule;
  }

  public Map<String,String> getActivationConfigProperties() {
    Map result;
    // No explicit activation-config: all eight keys are put, even with null values, so clientId
    // maps to null when unset.
    if (activationConfigProperties == null) {
      result = new HashMap<String,String>();
      result.put("destinationType", getDestinationType());
      result.put("destination", getDestination());
      result.put("messageSelector", getMessageSelector());
      result.put("subscriptionDurability", getSubscriptionDurability());
      result.put("acknowledgeMode", getAcknowledgeMode());
      result.put("clientId", getClientId());
      result.put("subscriptionName", getSubscriptionName());
      result.put("connectionFactoryJNDIName",
          getConnectionFactoryJNDIName());
    } else {
      // Explicit entries are copied first, so they beat the fields: an explicit destination "q1"
      // stays even when a referent is linked.
      result = new HashMap<String,String>(activationConfigProperties);
      // destinationType and destination are added whenever missing, even if null, while the six
      // keys below are added only when non-null.
      if (!result.containsKey("destinationType")) {
        result.put("destinationType", getDestinationType());
      }
      if (!result.containsKey("destination")) {
        result.put("destination", getDestination());
      }
      if (!result.containsKey("messageSelector") &&
          getMessageSelector() != null) {
        result.put("messageSelector", getMessageSelector());
      }
      if (!result.containsKey("subscriptionDurability") &&
          getSubscriptionDurability() != null) {
        result.put("subscriptionDurability", getSubscriptionDurability());
      }
      if (!result.containsKey("acknowledgeMode") &&
          getAcknowledgeMode() != null) {
        result.put("acknowledgeMode", getAcknowledgeMode());
      }
      if (!result.containsKey("clientId") && getClientId() != null) {
        result.put("clientId", getClientId());
      }
      if (!result.containsKey("subscriptionName") &&
          getSubscriptionName() != null) {
        result.put("subscriptionName", getSubscriptionName());
      }
      if (!result.containsKey("connectionFactoryJNDIName") &&
          getConnectionFactoryJNDIName() != null) {
        result.put("connectionFactoryJNDIName",
            getConnectionFactoryJNDIName());
      }
    }
    // A new map is built on every call, so changing it does not affect this model.
    return result;
  }

  public boolean isResolved() {
    return (referent != null || (destination != null && destination
        .length() > 0));
  }

  public String getLink() {
    return this.destinationLink;
  }

  public boolean resolve(J2EEModule module, String link) {
    // An existing referent short-circuits and link is ignored; on false, referent stays null and
    // isResolved then depends on destination.
    if (referent != null) {
      return true;
    }
    MessageDestination md = module.getMessageDestination(link);
    if (md == null) {
      return false;
    }
    referent = md;
    return true;
  }

  public long getMethodReadyCount() {
    // A null stats object yields 0; a non-null one must be a MessageDrivenBeanStats or the cast
    // fails.
    MessageDrivenBeanStats stats = (MessageDrivenBeanStats)this.getStats();
    return stats == null ? 0 : stats.getMethodReadyCount().getCurrent();
  }

  public long getMessageCount() {
    MessageDrivenBeanStats stats = (MessageDrivenBeanStats)this.getStats();
    return stats == null ? 0 : stats.getMessageCount().getCount();
  }

  public void readXml(XmlReader xr) throws IOException, ScanException {
    // The inherited readXml_1 and readXml_2 read the elements before and after the message-driven
    // ones, so this call order follows the element order the reader walks.
    readXml_1(xr);
    String messagingType = xr.peekLeaf("messaging-type");
    // An absent messaging-type leaves the current value, initially null.
    if (messagingType != null) {
      this.messagingType = messagingType;
    }
    readTimeoutMethod(xr);

    // The raw value is also stored as a property; matching ignores case, so "bean" sets isBMT, and
    // any other value such as "Auto" throws ScanException.
    String tx = xr.peekLeaf("transaction-type");
    if (tx != null) {
      setProperty("transaction-type", tx);
      if (tx.equalsIgnoreCase("Container")) {
        isBMT = false;
      }
      else if (tx.equalsIgnoreCase("Bean")) {
        isBMT = true;
      }
      else {
        throw new ScanException(
            sm.get("INVALID_TRANSACTION_TYPE"), xr.getLocator());
      }
    }

    // Reads optional elements in any order until the first one it does not know, which is left for
    // readXml_2.
    for (; xr.atStart(); ) {
      if (xr.atStart("message-selector")) {
        selector = xr.takeLeaf("message-selector");
        continue;
      }
      if (xr.atStart("acknowledge-mode")) {
        ackMode = xr.takeLeaf("acknowledge-mode");
        continue;
      }
      if (xr.atStart("message-driven-destination")) {
        xr.takeStart();
        // destination-type is required inside message-driven-destination; message-destination-type
        // writes the same field, so whichever comes last wins.
        destinationType = xr.takeLeaf("destination-type");
        // When subscription-durability is absent, durability keeps its current value.
        String subscriptionDurability = xr.peekLeaf("subscription-durability");
        if (subscriptionDurability != null) {
          durability = subscriptionDurability;
        }
        xr.takeEnd();
        continue;
      }
      if (xr.atStart("message-destination-type")) {
        destinationType = xr.takeLeaf("message-destination-type");
        continue;
      }
      if (xr.atStart("message-destination-link")) {
        destinationLink = xr.takeLeaf("message-destination-link");
        continue;
      }
      if (xr.atStart("activation-config")) {
        // Replaces any earlier map, so a second activation-config in the same descriptor discards
        // the first.
        activationConfigProperties = readActivationConfigProperties(xr);
        continue;
      }
      break;
    }

    readXml_2(xr);
  }

  private Map<String,String> readActivationConfigProperties(XmlReader xr)
      throws IOException, ScanException {
    Map<String,String> props = new HashMap<String,String>();
    xr.takeStart("activation-config");
    Descriptor.skipDescription(xr);
    // A property name repeated within one element keeps the last value; an activation-config with
    // no properties yields an empty map, not null.
    while (xr.atStart("activation-config-property")) {
      xr.takeStart();
      String propertyName =
          xr.takeLeaf("activation-config-property-name");
      String propertyValue =
          xr.takeLeaf("activation-config-property-value");
      props.put(propertyName, propertyValue);
      xr.takeEnd();
    }
    xr.takeEnd("activation-config");
    return props;
  }

  public void readConfig(XmlReader xr) throws IOException, ScanException {
    readConfig_1(xr);
    for (; xr.atStart(); ) {
      if (xr.atStart("resource-adapter-module")) {
        resourceAdapterModule = xr.takeLeaf("resource-adapter-module");
        continue;
      }
      if (xr.atStart("activation-config")) {
        Map<String,String> props = readActivationConfigProperties(xr);
        // Merges into entries from readXml, and on a clash the config wins: destinationType Queue
        // from the descriptor and Topic from config gives Topic.
        if (activationConfigProperties == null) {
          activationConfigProperties = props;
        } else {
          activationConfigProperties.putAll(props);
        }
        continue;
      }
      if (xr.atStart("message-driven-destination")) {
        xr.takeStart("message-driven-destination");
        // Each field takes whatever peekLeaf returns for its leaf, replacing any earlier value.
        connectionFactoryJNDIName = xr.peekLeaf("connection-factory-name");
        destination = xr.peekLeaf("destination-name");
        // auto-create-destination is consumed so the reader can move past it, but its value is not
        // kept.
        xr.peekLeaf("auto-create-destination");
        clientId = xr.peekLeaf("client-id");
        subscriptionName = xr.peekLeaf("durable-subscription-name");
        xr.takeEnd("message-driven-destination");
        continue;
      }
      break;
    }
    readConfig_2(xr);
  }

  public void writeConfig(XmlWriter xw) throws IOException {
    xw.writeStartTag("message-driven");
    writeConfig_1(xw);
    if (resourceAdapterModule != null) {
      xw.writeTaggedText("resource-adapter-module", resourceAdapterModule);
    }
    // Writes exactly one of two forms: with null or empty activation properties the separate
    // destination fields, otherwise only the activation-config entries, and those fields are then
    // left out.
    if (activationConfigProperties == null ||
        activationConfigProperties.isEmpty()) {
      xw.writeStartTag("message-driven-destination");
      if (connectionFactoryJNDIName != null) {
        xw.writeTaggedText("connection-factory-name",
            connectionFactoryJNDIName);
      }
      if (destination != null) {
        xw.writeTaggedText("destination-name", destination);
      }
      if (clientId != null) {
        xw.writeTaggedText("client-id", clientId);
      }
      if (subscriptionName != null) {
        xw.writeTaggedText("durable-subscription-name", subscriptionName);
      }
      xw.writeEndTag("message-driven-destination");
    } else {
      xw.writeStartTag("activation-config");
      // The map holds entries from both readXml and readConfig, so descriptor-level properties are
      // written as well; HashMap iteration gives no fixed order.
      for (Map.Entry<String,String> entry :
          activationConfigProperties.entrySet()) {
        xw.writeStartTag("activation-config-property");
        xw.writeTaggedText("activation-config-property-name",
            entry.getKey());
        xw.writeTaggedText("activation-config-property-value",
            entry.getValue());
        xw.writeEndTag("activation-config-property");
      }
      xw.writeEndTag("activation-config");
    }
    writeConfig_2(xw);
    xw.writeEndTag("message-driven");
  }
}
