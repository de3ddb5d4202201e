/*
 * A client-side proxy for a remote BoundObject. Its one call, value(), sends a _get_value request
 * and reads the reply as encoded bytes. Java serialization of the proxy stores its stringified
 * object reference and rebuilds the reference when it is read back, each time through a
 * short-lived default ORB.
 */
package com.fensalor.naming.ins.ext;


/**
 * Client stub of BoundObject: reading the value attribute is the "_get_value" request.
 */
public class _BoundObjectStub extends org.omg.CORBA.portable.ObjectImpl implements com.fensalor.naming.ins.ext.BoundObject
{

  public byte[] value ()
  {
            org.omg.CORBA.portable.InputStream $in = null;
            try {
                org.omg.CORBA.portable.OutputStream $out = _request ("_get_value", true);
                $in = _invoke ($out);
                byte $result[] = com.fensalor.naming.ins.ext.EncodedValueHelper.read ($in);
                return $result;
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                $in = $ex.getInputStream ();
                String _id = $ex.getId ();
                // The attribute declares no user exceptions, so any application exception becomes
                // MARSHAL, carrying the reported repository id.
                throw new org.omg.CORBA.MARSHAL (_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // A request the ORB asks to resend is sent again by calling value() once more.
                return value (        );
            } finally {
                _releaseReply ($in);
            }
  } // value

  // Type-specific CORBA::Object operations
  private static String[] __ids = {
    "IDL:fensalor.com/NamingExt/BoundObject:1.0"};

  public String[] _ids ()
  {
    return (String[])__ids.clone ();
  }

  private void readObject (java.io.ObjectInputStream s) throws java.io.IOException
  {
     String str = s.readUTF ();
     String[] args = null;
     java.util.Properties props = null;
     // With null args and properties the default ORB is used. It is destroyed in finally whether
     // or not the reference parses.
     org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init (args, props);
   try {
     org.omg.CORBA.Object obj = orb.string_to_object (str);
     org.omg.CORBA.portable.Delegate delegate = ((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate ();
     _set_delegate (delegate);
   } finally {
     orb.destroy() ;
   }
  }

  private void writeObject (java.io.ObjectOutputStream s) throws java.io.IOException
  {
     String[] args = null;
     java.util.Properties props = null;
     org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init (args, props);
   try {
     String str = orb.object_to_string (this);
     s.writeUTF (str);
   } finally {
     orb.destroy() ;
   }
  }
} // class _BoundObjectStub
