/*
 * Generates JVM class bytes for RMI-IIOP stub and tie classes from a Java class, using the
 * ClassAssembly and MethodAssembly builders. The static generateStub and generateTie entry points
 * turn the class into a CompoundType through Type.makeType and check its type code. They then
 * build a single-use StubGenerator whose private generator creates the ClassAssembly held in cw,
 * which every emit method writes into. A stub gets a constructor, its repository IDs and one
 * method per remote method that branches between a call on a local servant and a marshalled remote
 * request. A tie gets target accessors, POA helpers and one _invoke dispatcher that unmarshals
 * arguments and calls the target. Stub bytes are cached per class and stub name, and Type state is
 * cleared after every generation attempt.
 */
package com.fensalor.corba.rmi.generator;

import com.fensalor.corba.rmi.Util;
import com.fensalor.org.objectweb.asm.Opcodes;
import com.fensalor.util.Pair;
import com.fensalor.util.asm.ClassAssembly;
import com.fensalor.util.asm.Label;
import com.fensalor.util.asm.MethodAssembly;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Stub;

import org.omg.PortableServer.Servant;

public class StubGenerator {

    /* Cache storing previously generated stubs */
    private static Map<Pair, byte[]> stubCache =
	    Collections.synchronizedMap(new WeakHashMap<Pair, byte[]>());

    /**
     * Superclass of every generated stub; emitConstructor chains to its no-argument constructor.
     */
    private static final Class BASE_STUB_CLASS = Stub.class;
    /**
     * Superclass of every generated tie; the generated thisObject, deactivate and orb methods call
     * the servant methods inherited from it.
     */
    private static final Class BASE_TIE_CLASS = Servant.class;

    /**
     * The class or interface being generated for; its methods, interfaces and repository IDs drive
     * every emit step.
     */
    private CompoundType implType;
    /**
     * Name of the class currently being generated
     */
    private String currentClass;

    /**
     * When true, local calls hand arguments and results straight to the servant without
     * copyObject/copyObjects, and the local body skips all copy bookkeeping.
     */
    private boolean passByRef;

    /**
     * Read once when the class initializes, inside a privileged block; Boolean.getBoolean yields
     * true only when the property's value is "true", ignoring case. Either this or
     * implType.isValuePassingOptimization() switches value marshalling to
     * writeValueOpt/readValueOpt.
     */
    private static final boolean globalValuePassingOptimization =
	AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
	    @Override
	    public Boolean run() {
		return Boolean.getBoolean("com.fensalor.corba.rmi.ValuePassingOptimization");
	    }
	}).booleanValue();

    /**
     * Builder for the class under construction; set at the start of generateStub or generateTie,
     * and every emit method writes into it, so none may run before one of those assigns it.
     */
    private ClassAssembly cw;

    /**
     * Creates the byte codes for a new stub class
     * @param implClass the class to create the stub for
     * @param stubClass the fully qualified name of the new stub class
     * @return the byte codes for the new class
     */
    public static byte[] generateStub(Class implClass, String stubClass) {
	// Stubs requested through this overload copy arguments on local calls.
	return generateStub(implClass, stubClass, false);
    }

    /**
     * Creates the byte codes for a new stub class
     * @param implClass the class to create the stub for
     * @param stubClass the fully qualified name of the new stub class
     * @param passByRef whether to pass arguments by reference
     * @return the byte codes for the new class
     */
    public static byte[] generateStub(Class implClass, String stubClass, boolean passByRef) {
	// Both arguments are required because both form the cache key and the generated class name.
	if(implClass == null || stubClass == null)
	    throw new NullPointerException();

	// Lookups go through the synchronized map one call at a time, so two threads with the same key
	// may each generate the bytes and store them, and the later put replaces the earlier one.
	Pair key = new Pair(implClass, stubClass);
	byte[] classData = stubCache.get(key);
	if(classData != null)
	    return classData;

	try {
	    // Type.makeType builds type state that must be torn down afterwards, which is why the body
	    // sits in a try with removeTypes in finally.
	    Type t = Type.makeType(implClass);

	    // Only classes whose type code is 8192 or 131072 get a stub; for any other class the
	    // method returns null and caches nothing.
	    if(!t.isType(8192) && !t.isType(131072)) {
		return null;
	    }

	    classData = new StubGenerator((CompoundType)t, stubClass, passByRef).generateStub();
	    stubCache.put(key, classData);
	    return classData;
	} finally {
	    // Runs on every exit path: after success, after the null return, and when generation
	    // throws.
	    Type.removeTypes();
	}
    }

    /**
     * Creates the byte codes for a new tie class
     * @param implClass the class to create the tie for
     * @return the byte codes for the new class
     */
    public static byte[] generateTie(Class implClass, String tieClass) {
	// Unlike stubs, tie bytes are not looked up in or added to stubCache, so each call generates
	// them afresh.
	if(implClass == null || tieClass == null)
	    throw new NullPointerException();

	try {
	    Type t = Type.makeType(implClass);

	    // Ties are produced only for type code 131072; stubs also accept 8192.
	    if(!t.isType(131072)) {
		return null;
	    }

	    return new StubGenerator((CompoundType)t, tieClass, false).generateTie();
	} finally {
	    Type.removeTypes();
	}
    }

    /**
     * Creates a new instance of StubGenerator
     */
    private StubGenerator(CompoundType implType, String currentClass, boolean passByRef) {
	this.implType = implType;
	this.currentClass = currentClass;
	this.passByRef = passByRef;
    }

    /**
     * Emits the stub class: it extends Stub and implements only the direct remote interfaces, then
     * gets a constructor, the static _type_ids array with its _ids accessor, and one method per
     * remote method. cw.end() returns the finished bytes.
     */
    private byte[] generateStub() {
	CompoundType[] directRemoteInterfaces = getDirectRemoteInterfaces();
	RemoteMethod[] methods = implType.getMethods();

	Class[] remoteInterfaceClasses = new Class[directRemoteInterfaces.length];
	for(int i=0; i<directRemoteInterfaces.length; i++) {
	    remoteInterfaceClasses[i] = directRemoteInterfaces[i].getClassDef();
	}

	// The stub and tie methods use JSR and RET for their finally blocks. ClassAssembly writes
	// version 49 class files, which still accept them; those opcodes are rejected from class file
	// version 51 on.
	cw = new ClassAssembly(
	    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
	    currentClass,
	    BASE_STUB_CLASS,
	    remoteInterfaceClasses);

	emitConstructor(BASE_STUB_CLASS);
	emitIDs(false);

	for(RemoteMethod method : methods)
	    emitStubMethod(method);

	return cw.end();
    }

    /**
     * Emits the tie class, which extends Servant and implements the Tie interface. The private
     * target field ties together setTarget, getTarget and the per-method code written by
     * emitTieInvokeMethod, so emitTieInvokeMethod must come after the field is added.
     */
    private byte[] generateTie() {
	cw = new ClassAssembly(
	    Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
	    currentClass,
	    BASE_TIE_CLASS,
	    new Class[] { Constants.javax_rmi_CORBA_Tie });

	emitConstructor(BASE_TIE_CLASS);

	Class implClass = implType.getClassDef();

	// Typed as the implementation class so emitTieMethod can call its methods directly;
	// setTarget's CHECKCAST enforces that type at run time.
	cw.addField(Opcodes.ACC_PRIVATE, "target", implClass);

	emitIDs(true);

	//-----------------------------------------------------------
	// public Remote getTarget()
	//-----------------------------------------------------------
	cw.newMethod(Opcodes.ACC_PUBLIC, "getTarget", Constants.java_rmi_Remote, Constants.NO_ARGS, null)
	  .THIS()
	  .GETFIELD(currentClass, "target", implClass)
	  .ARETURN()
	  .end();

	//-----------------------------------------------------------
	// public void setTarget(Remote target)
	//-----------------------------------------------------------
	cw.newMethod(Opcodes.ACC_PUBLIC, "setTarget", void.class, new Class[] { Constants.java_rmi_Remote }, null)
	  .THIS().ALOAD(1).CHECKCAST(implClass)
	  .PUTFIELD(currentClass, "target", implClass)
	  .RETURN()
	  .end();

	//-----------------------------------------------------------
	// public org.omg.CORBA.Object thisObject()
	//-----------------------------------------------------------
	cw.newMethod(Opcodes.ACC_PUBLIC, "thisObject", Constants.CORBA_Object, Constants.NO_ARGS, null)
	  .THIS()
	  .INVOKE(Constants._Servant___this_object)
	  .ARETURN()
	  .end();

	//-----------------------------------------------------------
	// public void deactivate()
	//-----------------------------------------------------------
	{
	    // The generated deactivate pushes the POA twice, calls servant_to_id(this) on the upper
	    // copy, then calls deactivate_object with that id on the lower copy. Each of the three POA
	    // exceptions has a handler that pops the exception and returns, so all three are
	    // swallowed.
	    Label tryStart, tryEnd, wrongPolicyHandler,
		  objectNotActiveHandler, servantNotActiveHandler;
	    cw.newMethod(Opcodes.ACC_PUBLIC, "deactivate", "()V", null)
		.label(tryStart = new Label())
		.THIS().INVOKE(Constants._Servant___poa)
		.THIS().INVOKE(Constants._Servant___poa)
		.THIS().INVOKE(Constants._POAOperations__servant_to_id)
		.INVOKE(Constants._POAOperations__deactivate_object)
		.label(tryEnd = new Label())
		.RETURN()
		.label(wrongPolicyHandler = new Label())
		.POP()
		.RETURN()
		.TryCatchBlock(tryStart, tryEnd, wrongPolicyHandler, "org/omg/PortableServer/POAPackage/WrongPolicy")
		.label(objectNotActiveHandler = new Label())
		.POP()
		.RETURN()
		.TryCatchBlock(tryStart, tryEnd, objectNotActiveHandler, "org/omg/PortableServer/POAPackage/ObjectNotActive")
		.label(servantNotActiveHandler = new Label())
		.POP()
		.RETURN()
		.TryCatchBlock(tryStart, tryEnd, servantNotActiveHandler, "org/omg/PortableServer/POAPackage/ServantNotActive")
		.end();
	}

	//-----------------------------------------------------------
	// public ORB orb()
	//-----------------------------------------------------------
	cw.newMethod(Opcodes.ACC_PUBLIC, "orb", Constants.CORBA_ORB, Constants.NO_ARGS, null)
	  .THIS()
	  .INVOKE(Constants._Servant___orb)
	  .ARETURN()
	  .end();

	//-----------------------------------------------------------
	// public void orb(ORB orb)
	//-----------------------------------------------------------
	{
	    // The generated orb(ORB) casts the argument to org.omg.CORBA_2_3.ORB and calls
	    // set_delegate(this) on it; a ClassCastException inside that range is dropped and replaced
	    // by a BAD_PARAM with the given message.
	    Label tryStart, tryEnd, handler;
	    cw.newMethod(Opcodes.ACC_PUBLIC, "orb", void.class, new Class[] { Constants.CORBA_ORB }, null)
		.label(tryStart = new Label())
		.ALOAD(1)
		.CHECKCAST(Constants.CORBA_2_3_ORB)
		.THIS()
		.INVOKE(Constants._ORB_2_3__set_delegate)
		.label(tryEnd = new Label())
		.RETURN()
		.label(handler = new Label())
		.POP()
		.THROW_NEW(Constants.CORBA_BAD_PARAM, "POA Servant requires an interface of org.omg.CORBA_2_3.ORB")
		.TryCatchBlock(tryStart, tryEnd, handler, "java/lang/ClassCastException")
		.end();
	}

	emitTieInvokeMethod();

	return cw.end();
    }

    /**
     * Emits a public no-argument constructor that only calls the superclass's no-argument
     * constructor.
     */
    private void emitConstructor(Class superClass) {
	cw.newMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null)
	  .THIS().INVOKESPECIAL(superClass.getName(), "<init>", "()V")
	  .RETURN()
	  .end();
    }

    /**
     * Emits a private static final String[] _type_ids, a static initializer that fills it, and an
     * accessor that returns it: _ids() for stubs and _all_interfaces(POA, byte[]) for ties. Both
     * accessors return the same array each call.
     */
    private void emitIDs(boolean isTie) {
	String[] remoteRepIDs = getRemoteRepIDs();

	if(isTie) {
	    // Ties get one extra ID at the end; for example two remote IDs become a three-element
	    // array whose last entry is the transactional object ID.
	    String[] oldIDs = remoteRepIDs;
	    remoteRepIDs = new String[remoteRepIDs.length + 1];
	    System.arraycopy(oldIDs, 0, remoteRepIDs, 0, oldIDs.length);
	    remoteRepIDs[remoteRepIDs.length-1] = "IDL:omg.org/CosTransactions/TransactionalObject:1.0";
	}

	Class arrayClass = remoteRepIDs.getClass();
	cw.addField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "_type_ids", arrayClass, null);

	{
	    MethodAssembly clinitAssembly =
		cw.newMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null);

	    // For each element the initializer keeps the array on the stack with DUP, pushes the index
	    // and the string constant, and stores with AASTORE, so after the loop exactly the array
	    // remains for PUTSTATIC.
	    clinitAssembly.PUSH(remoteRepIDs.length)
			   .ANEWARRAY(Constants.java_lang_String);

	    for(int i = 0; i < remoteRepIDs.length; i++) {
		clinitAssembly.DUP()
			       .PUSH(i)
			       .LDC(remoteRepIDs[i])
			       .AASTORE();
	    }

	    clinitAssembly.PUTSTATIC(currentClass, "_type_ids", arrayClass);
	    clinitAssembly.RETURN();
	    clinitAssembly.end();
	}

	{
	    MethodAssembly idsAssembly;
	    if(isTie) {
		idsAssembly =
		    cw.newMethod(Opcodes.ACC_PUBLIC, "_all_interfaces", arrayClass,
			new Class[] { Constants.PortableServer_POA, Constants.BYTE_ARRAY_CLASS }, null);
	    } else {
		idsAssembly =
		    cw.newMethod(Opcodes.ACC_PUBLIC, "_ids", arrayClass, Constants.NO_ARGS, null);
	    }

	    idsAssembly.GETSTATIC(currentClass, "_type_ids", arrayClass)
		       .ARETURN().end();
	}
    }

    /**
     * Every stub method declares RemoteException first, followed by the method's checked user
     * exceptions as filtered by getStubExceptions.
     */
    private void emitStubMethod(RemoteMethod method) {
	CompoundType[] stubExceptions = getStubExceptions(method, false);
	String[] exceptionNames = new String[stubExceptions.length + 1];
	exceptionNames[0] = Constants.java_rmi_RemoteException.getName();
	for(int i = 0; i < stubExceptions.length; i++) {
	    exceptionNames[i+1] = stubExceptions[i].getName();
	}

	MethodAssembly assembly =
	    cw.newMethod(Opcodes.ACC_PUBLIC,
		    method.getName(),
		    method.getSignature(),
		    exceptionNames);

	Label localLabel = new Label();

	// Util.isLocal(this) decides per call: a nonzero result jumps to the local body, otherwise the
	// marshalled remote body runs. The remote body is emitted first so it directly follows the
	// branch, and the local body begins at localLabel.
	assembly.THIS();
	assembly.INVOKE(Constants._Util__isLocal);
	assembly.IFNE(localLabel);

	emitNonLocalStubMethodBody(assembly, method);
	assembly.label(localLabel);
	emitLocalStubMethodBody(assembly, method);
	assembly.end();
    }

    /**
     * Emits the in-process path. It obtains the servant with _servant_preinvoke and copies
     * arguments unless passByRef. It then calls the servant, copies the result, and runs
     * _servant_postinvoke through a JSR subroutine on both normal and exceptional exits. Thrown
     * exceptions are copied and then rethrown as declared user exceptions or RemoteException, or
     * wrapped.
     */
    private void emitLocalStubMethodBody(MethodAssembly assembly, RemoteMethod method) {
	Type returnType = method.getReturnType();
	Type[] arguments = method.getArguments();
	CompoundType[] stubExceptions = getStubExceptions(method, false);
	boolean hasReturn = !returnType.isType(1);

	/*
	 * Assign local variable slots
	 */
	int[] argSlots = new int[arguments.length];
	// Slot 0 holds this, so arguments start at 1. For example, if getSize reports 2 for a first
	// argument and 1 for a second, they get slots 1 and 3 and servantSlot becomes 4.
	int nextSlot = 1;
	for(int i = 0; i < argSlots.length; i++) {
	    argSlots[i] = nextSlot;
	    nextSlot += arguments[i].getSize();
	}

	int servantSlot = nextSlot++; // org.omg.CORBA.portable.ServantObject

	Label jsrLabel = new Label();

	Label tryStart, tryEnd, preinvokeDone, sysExHandler;
	// A CORBA SystemException thrown by _servant_preinvoke is converted with
	// Util.mapSystemException and thrown; the handler range ends before the GOTO, so later code is
	// not covered by it.
	assembly.label(tryStart = new Label())
		.THIS()
		.LDC(method.getIDLName())
		.CLASS(implType.getClassDef())
		.INVOKE(Constants._ObjectImpl___servant_preinvoke)
		.ASTORE(servantSlot)
		.label(tryEnd = new Label())
		.GOTO(preinvokeDone = new Label())
		.label(sysExHandler = new Label())
		.INVOKE(Constants._Util__mapSystemException)
		.ATHROW()
		.TryCatchBlock(tryStart, tryEnd, sysExHandler, Constants.CORBA_SystemException);
	Label servantPresent;

	// With no servant returned, the stub calls the same method virtually on itself with the
	// original arguments and returns that result, so isLocal is evaluated again.
	assembly.label(preinvokeDone)
		.ALOAD(servantSlot)
		.IFNONNULL(servantPresent = new Label())
		.THIS();
	for(int i = 0; i < arguments.length; i++) {
	    assembly.XLOAD(argSlots[i], arguments[i].getClassDef());
	}
	assembly.INVOKEVIRTUAL(currentClass, method.getName(), method.getSignature());
	assembly.XRETURN(returnType.getClassDef());

	/*
	 * servant present...
	 */
	assembly.label(servantPresent);

	Label localStart = servantPresent, localEnd;
	boolean[] copyArg = null;
	int copyCount = 0, anyValueCopy = 0, copiedSlot = 0;
	// First pass: an argument is marked for copying when mustCopy is true. If any marked argument
	// has a code other than 8192 or 131072, every argument with code 512 is marked too, so they
	// are copied together with the values. For example, arguments (int, String, a value type with
	// code 32768) give copyCount 2.
	if(!passByRef) {
	    copyArg = new boolean[arguments.length];

	    for(int i = 0; i < arguments.length; i++) {
		if(mustCopy(arguments[i])) {
		    copyArg[i] = true;
		    copyCount++;
		    if(!arguments[i].isType(8192) &&
		       !arguments[i].isType(131072))
		    {
			anyValueCopy = 1;
		    }
		} else {
		    copyArg[i] = false;
		}
	    }

	    if(copyCount > 0) {
		if(anyValueCopy != 0) {
		    for(int i = 0; i < arguments.length; i++) {
			Type type = arguments[i];
			if(type.isType(512)) {
			    copyArg[i] = true;
			    copyCount++;
			}
		    }
		}
		copiedSlot = nextSlot++;

		// A single copied argument goes through copyObject and its result is stored directly in
		// copiedSlot; with two or more, they are packed into an Object[] in argument order and
		// passed to copyObjects together, and copiedSlot holds the returned array.
		if(copyCount <= 1) {
		    for(int i = 0; i < arguments.length; i++) {
			if(copyArg[i]) {
			    assembly.ALOAD(argSlots[i])
				    .THIS()
				    .INVOKE(Constants._ObjectImpl___orb)
				    .INVOKE(Constants._Util__copyObject)
				    .ASTORE(copiedSlot);
			    break;
			}
		    }
		} else {
		    assembly.PUSH(copyCount)
			    .ANEWARRAY(Constants.java_lang_Object);

		    for(int i = 0, copyIndex = 0; i < arguments.length; i++) {
			if(copyArg[i]) {
			    assert !arguments[i].isPrimitive();
			    assembly.DUP()
				    .PUSH(copyIndex++)
				    .ALOAD(argSlots[i])
				    .AASTORE();
			}
		    }

		    assembly.THIS()
			    .INVOKE(Constants._ObjectImpl___orb)
			    .INVOKE(Constants._Util__copyObjects)
			    .ASTORE(copiedSlot);
		}
	    }
	}

	// The servant object is taken from the ServantObject's servant field and cast to the
	// implementation class before the arguments are pushed.
	assembly.ALOAD(servantSlot)
		.GETFIELD(Constants.CORBA_portable_ServantObject, "servant", Constants.java_lang_Object)
		.CHECKCAST(implType.getClassDef());

	for(int i = 0, copyIndex = 0; i < arguments.length; i++) {

	    // Copied arguments are reloaded from copiedSlot, indexing into the array only when
	    // copyCount is above 1, since the single-copy case stored the object itself; the cast
	    // restores the declared argument type.
	    if(!passByRef && copyArg[i]) {
		assembly.ALOAD(copiedSlot);
		if(copyCount > 1) {
		    assembly.PUSH(copyIndex++)
			    .AALOAD();
		}
		assembly.CHECKCAST(arguments[i].getClassDef());
	    } else {
		assembly.XLOAD(argSlots[i], arguments[i].getClassDef());
	    }
	}

	assembly.INVOKE(implType.getClassDef(), method.getMethodDef());

	/*
	 * Normal completion
	 */
	if(hasReturn) {
	    // The return value is copied through the ORB unless passByRef is set or mustCopy rejects
	    // its type.
	    if(!passByRef && mustCopy(returnType)) {
		assembly.THIS()
			.INVOKE(Constants._ObjectImpl___orb)
			.INVOKE(Constants._Util__copyObject)
			.CHECKCAST(returnType.getClassDef());
	    }

	    int retSlot = nextSlot;
	    nextSlot += returnType.getSize();

	    // The result is parked in a slot while the postinvoke subroutine runs, then reloaded and
	    // returned; localEnd sits before the return instruction, so the return itself lies outside
	    // the Throwable handler.
	    assembly.XSTORE(retSlot, returnType.getClassDef())
		    .JSR(jsrLabel)
		    .XLOAD(retSlot, returnType.getClassDef())
		    .label(localEnd = new Label())
		    .XRETURN(returnType.getClassDef());
	} else {
	    assembly.JSR(jsrLabel)
		    .label(localEnd = new Label())
		    .RETURN();
	}


	// Slot for the caught exception; it is shared by the Throwable handler and the finally
	// handler.
	int exSlot = nextSlot++;
	Label throwableHandler;
	// The caught Throwable is on the stack; it is copied through the ORB first, so the caller
	// receives a copy of the servant's exception.
	assembly.label(throwableHandler = new Label());
	assembly.THIS()
		.INVOKE(Constants._ObjectImpl___orb)
		.INVOKE(Constants._Util__copyObject)
		.CHECKCAST(Constants.java_lang_Throwable)
		.ASTORE(exSlot);

	// Declared exceptions with code 65536 are tested in declaration order and the first instanceof
	// match is rethrown with its own type.
	for(CompoundType exType : stubExceptions) {
	    if(exType.isType(65536)) {
		Label skipLabel;
		assembly.ALOAD(exSlot)
			.INSTANCEOF(exType.getClassDef())
			.IFEQ(skipLabel = new Label())
			.ALOAD(exSlot)
			.CHECKCAST(exType.getClassDef())
			.ATHROW()
			.label(skipLabel);
	    }
	}
	Label skipRemote;
	// A RemoteException is rethrown unchanged; anything else falls through to Util.wrapException,
	// whose result is thrown.
	assembly.ALOAD(exSlot)
		.INSTANCEOF(Constants.java_rmi_RemoteException)
		.IFEQ(skipRemote = new Label())
		.ALOAD(exSlot)
		.ATHROW()
		.label(skipRemote);
	Label wrapEnd;
	assembly.ALOAD(exSlot)
		.INVOKE(Constants._Util__wrapException)
		.ATHROW()
		.label(wrapEnd = new Label());

	// Registered before the finally entry, so within localStart..localEnd a Throwable reaches the
	// copying handler first; exceptions thrown by that handler run through the finally entry
	// because its range extends to wrapEnd.
	assembly.TryCatchBlock(localStart, localEnd, throwableHandler, Constants.java_lang_Throwable);

	int retAddrSlot = nextSlot++;

	Label finallyHandler;
	// Any exception in localStart..wrapEnd is stored, postinvoke runs through the subroutine, and
	// the same exception is rethrown.
	assembly.label(finallyHandler = new Label());
	assembly.ASTORE(exSlot)
		.JSR(jsrLabel)
		.ALOAD(exSlot)
		.ATHROW();

	// The subroutine stores its return address, calls _servant_postinvoke with the servant, and
	// RETs; every exit of the local body, normal or exceptional, passes through it exactly once.
	assembly.label(jsrLabel);
	assembly.ASTORE(retAddrSlot)
		.THIS()
		.ALOAD(servantSlot)
		.INVOKE(Constants._ObjectImpl___servant_postinvoke)
		.RET(retAddrSlot);

	// A null exception type registers a catch-any entry.
	assembly.TryCatchBlock(localStart, wrapEnd, finallyHandler, (String) null);
    }

    /**
     * Emits the marshalled remote path: _request, argument marshalling, _invoke, unmarshalling of
     * the result, and _releaseReply in a JSR subroutine. Handlers cover ApplicationException (user
     * exceptions read from the reply), RemarshalException (retry), a catch-all that releases the
     * reply, and SystemException (mapped to an RMI exception).
     */
    private void emitNonLocalStubMethodBody(MethodAssembly assembly,
					     RemoteMethod method)
    {
	Type returnType = method.getReturnType();
	Type[] arguments = method.getArguments();
	CompoundType[] stubExceptions = getStubExceptions(method, true);
	boolean hasReturn = !returnType.isType(1);

	// The 2_3 InputStream cast is needed if any user exception with code 65536, any argument or
	// the return type is read through a path that needs it, as reported by needNewReadStreamClass.
	boolean needsReadStream = false;
	for(int i=0; i<stubExceptions.length; i++) {
	    if(stubExceptions[i].isType(65536) &&
	       needNewReadStreamClass(stubExceptions[i]))
	    {
		needsReadStream = true;
		break;
	    }
	}
	if(!needsReadStream) {
	    for(int i=0; i<arguments.length; i++) {
		if(needNewReadStreamClass(arguments[i])) {
		    needsReadStream = true;
		    break;
		}
	    }
	}
	if(!needsReadStream) {
	    needsReadStream = needNewReadStreamClass(returnType);
	}

	// Only arguments are written by the stub, so only they decide whether the output stream is
	// cast to the 2_3 OutputStream.
	boolean needsWriteStream = false;
	for(int i=0; i<arguments.length; i++) {
	    if(needNewWriteStreamClass(arguments[i])) {
		needsWriteStream = true;
		break;
	    }
	}

	/*
	 * Assign local variable slots
	 */
	int[] argSlots = new int[arguments.length];
	int nextSlot = 1;
	for(int i = 0; i < argSlots.length; i++) {
	    argSlots[i] = nextSlot;
	    nextSlot += arguments[i].getSize();
	}

	// Stream, exception and return slots follow the arguments; returnSlot stays 0 for void
	// methods, which never use it.
	int inStreamSlot = nextSlot++;
	int outStreamSlot = nextSlot++;
	int exceptionSlot = nextSlot++;
	int returnSlot = 0;
	if(hasReturn) {
	    returnSlot = nextSlot;
	    nextSlot += returnType.getSize();
	}

	/*
	 * Emit invocation
	 */
	Label remarshalEnd;
	Label retryStart = new Label();
	Label releaseEnd = new Label();
	Label tryStart = new Label();
	Label tryEnd = new Label();
	remarshalEnd = new Label();

	Label releaseSub = new Label();
	// The input stream slot is cleared before the try so the release subroutine always sees a
	// defined value, even when the failure happens before a reply arrives.
	assembly.label(retryStart);
	assembly.ACONST_NULL()
		.ASTORE(inStreamSlot);

	assembly.label(tryStart);
	// The boolean argument to _request asks for a reply to the operation named by the method's IDL
	// name.
	assembly.THIS()
		.LDC(method.getIDLName())
		.TRUE()
		.INVOKE(Constants._ObjectImpl___request);

	if(needsWriteStream) {
	    assembly.CHECKCAST(Constants.CORBA_2_3_portable_OutputStream);
	}
	assembly.ASTORE(outStreamSlot);

	for(int i=0; i<arguments.length; i++) {
	    emitMarshalArgument(assembly, outStreamSlot, arguments[i], argSlots[i]);
	}

	// _invoke sends the request and returns the reply stream; for void methods it is discarded by
	// the POP below and never stored.
	assembly.THIS()
		.ALOAD(outStreamSlot)
		.INVOKE(Constants._ObjectImpl___invoke);

	if(hasReturn) {
	    if(needsReadStream) {
		assembly.CHECKCAST(Constants.CORBA_2_3_portable_InputStream);
	    }
	    assembly.ASTORE(inStreamSlot);

	    emitUnmarshalArgument(assembly, inStreamSlot, returnType);

	    assembly.XSTORE(returnSlot, returnType.getClassDef())
		    .JSR(releaseSub)

		    .XLOAD(returnSlot, returnType.getClassDef())
		    .label(tryEnd)
		    .XRETURN(returnType.getClassDef());
	} else {
	    assembly.POP()
		    .JSR(releaseSub)
		    .label(tryEnd)
		    .RETURN();
	}


	/*
	 * User exceptions
	 */
	int exIdSlot = nextSlot++;

	Label appExHandler;
	// On ApplicationException the reply stream is taken from the exception and kept in
	// inStreamSlot, so the catch-all can release it when a user exception is thrown from here.
	appExHandler = assembly.label();
	assembly.ASTORE(exceptionSlot)
		.ALOAD(exceptionSlot)
		.INVOKE(Constants._ApplicationException__getInputStream);
	if(needsReadStream) {
	    assembly.CHECKCAST(Constants.CORBA_2_3_portable_InputStream);
	}
	assembly.ASTORE(inStreamSlot);

	boolean readIdDone = false;
	for(CompoundType exType : stubExceptions) {
	    // IDL entity exceptions that are not CORBA user exceptions match on the ID from getId()
	    // and are read by their Helper class, whose name comes from the IDL name with "::"
	    // replaced by "."; the other exceptions compare against an ID read once from the stream
	    // with read_string and are read with read_value.
	    if(exType.isIDLEntityException() &&
	       !exType.isCORBAUserException())
	    {
		if(!readIdDone) {
		    assembly.ALOAD(exceptionSlot)
			    .INVOKE(Constants._ApplicationException__getId)
			    .ASTORE(exIdSlot);
		}
		String javaName = IDLNames.replace(exType.getIDLName(), "::", ".");
		String helperName = javaName + "Helper";
		Label skipLabel;
		assembly.ALOAD(exIdSlot)
			.INVOKESTATIC(helperName, "id", Constants.java_lang_String, Constants.NO_ARGS)
			.INVOKE(Constants._String__equals)
			.IFEQ(skipLabel = new Label())
			.ALOAD(inStreamSlot)
			.INVOKESTATIC(helperName, "read", exType.getClassDef(), Constants.CORBA_portable_InputStream)
			.ATHROW()
			.label(skipLabel);
	    } else {
		if(!readIdDone) {
		    assembly.ALOAD(inStreamSlot)
			    .INVOKE(Constants._InputStream__read_string)
			    .ASTORE(exIdSlot);
		    readIdDone = true;
		}
		Label skipLabel;
		assembly.ALOAD(exIdSlot)
			.LDC(getExceptionRepositoryID(exType))
			.INVOKE(Constants._String__equals)
			.IFEQ(skipLabel = new Label())
			.ALOAD(inStreamSlot)
			.CLASS(exType.getClassDef())
			.INVOKE(Constants._InputStream__read_value)
			.CHECKCAST(exType.getClassDef())
			.ATHROW()
			.label(skipLabel);
	    }
	}

	// When no branch read the ID from the stream, it is read here so the UnexpectedException
	// message can carry it.
	if(!readIdDone) {
	    assembly.ALOAD(inStreamSlot)
		    .INVOKE(Constants._InputStream__read_string)
		    .ASTORE(exIdSlot);
	    readIdDone = true;
	}

	assembly.NEW(Constants.java_rmi_UnexpectedException)
		.DUP()
		.ALOAD(exIdSlot)
		.INVOKESPECIAL(Constants.java_rmi_UnexpectedException, "<init>", void.class, Constants.java_lang_String)
		.ATHROW();


	// Registered first, so an ApplicationException in tryStart..tryEnd reaches this handler before
	// the RemarshalException and catch-all entries.
	assembly.TryCatchBlock(tryStart, tryEnd, appExHandler, Constants.CORBA_portable_ApplicationException);




	/*
	 * Retry
	 */
	Label remarshalHandler;
	// On RemarshalException the stub discards the exception and calls the same method again on
	// itself with the original arguments, releasing the current reply through the subroutine
	// before returning the retried result.
	remarshalHandler = assembly.label();
	assembly.POP();
	assembly.THIS();
	for(int i=0; i<arguments.length; i++) {
	    assembly.XLOAD(argSlots[i], arguments[i].getClassDef());
	}
	assembly.INVOKEVIRTUAL(currentClass, method.getName(), method.getSignature());
	if(hasReturn) {
	    assembly.XSTORE(returnSlot, returnType.getClassDef())
		    .JSR(releaseSub)

		    .XLOAD(returnSlot, returnType.getClassDef())
		    .label(remarshalEnd)
		    .XRETURN(returnType.getClassDef());
	} else {
	    assembly.JSR(releaseSub)
		    .label(remarshalEnd)
		    .RETURN();
	}
	assembly.TryCatchBlock(tryStart, tryEnd, remarshalHandler, Constants.CORBA_portable_RemarshalException);

	/*
	 * Catch-all handler: release the reply and rethrow
	 */
	int retAddrSlot = nextSlot++;
	Label sysExStart = new Label();
	// Catch-all covering tryStart..remarshalEnd, including the user-exception and retry handlers:
	// it releases the reply and rethrows. Its ATHROW lies within retryStart..releaseEnd, so a
	// SystemException rethrown here still reaches the mapping handler below.
	assembly.label(sysExStart);
	assembly.ASTORE(exceptionSlot)
		.JSR(releaseSub)
		.ALOAD(exceptionSlot)
		.ATHROW();
	/*
	 * Finally
	 */
	assembly.label(releaseSub);
	assembly.ASTORE(retAddrSlot)
		.THIS()
		.ALOAD(inStreamSlot)
		.INVOKE(Constants._ObjectImpl___releaseReply)
		.label(releaseEnd)
		.RET(retAddrSlot);

	// Added after the ApplicationException and RemarshalException entries, so those two are tried
	// first for exceptions in their shared range.
	assembly.TryCatchBlock(tryStart, remarshalEnd, sysExStart, (String) null);

	/*
	 * SystemException
	 */
	Label sysExHandler;
	// A SystemException is mapped with Util.mapSystemException; if the result is a
	// ServerException, its detail field is thrown in its place, otherwise the mapped exception
	// itself is thrown.
	sysExHandler = assembly.label();
	assembly.INVOKE(Constants._Util__mapSystemException);
	Label serverExEnd;
	assembly.DUP()
		.INSTANCEOF(Constants.java_rmi_ServerException)
		.IFEQ(serverExEnd = new Label())

		.CHECKCAST(Constants.java_rmi_ServerException)
		.GETFIELD(Constants.java_rmi_ServerException, "detail", Constants.java_lang_Throwable)
		.label(serverExEnd)
		.ATHROW();
	assembly.TryCatchBlock(retryStart, releaseEnd, sysExHandler, Constants.CORBA_SystemException);
    }

    /**
     * Emits _invoke(String, InputStream, ResponseHandler), which casts the input to the 2_3
     * InputStream, selects the method whose IDL name equals the operation and lets emitTieMethod
     * return a reply. If no name matches, it throws BAD_OPERATION; a class with no remote methods
     * gets a body that only throws BAD_OPERATION.
     */
    private void emitTieInvokeMethod() {
	RemoteMethod[] methods = implType.getMethods();

	MethodAssembly assembly =
	    cw.newMethod(
	        Opcodes.ACC_PUBLIC,
		"_invoke",
		Constants.CORBA_portable_OutputStream,
		new Class[] { Constants.java_lang_String, Constants.CORBA_portable_InputStream,
		    Constants.CORBA_portable_ResponseHandler },
		new Class[] { Constants.CORBA_SystemException });

	Label tryStart = new Label();
	Label tryEnd = new Label();

	// Slots 1 to 3 are the three parameters of _invoke; per-method locals start at 4, after the
	// cast input stream.
	int opSlot = 1;
	int inSlot = 2;
	int handlerSlot = 3;
	int nextSlot = 4;

	if(methods.length > 0) {
	    int inStreamSlot = nextSlot++;
	    assembly.label(tryStart);
	    assembly.ALOAD(inSlot)
		    .CHECKCAST(Constants.CORBA_2_3_portable_InputStream)
		    .ASTORE(inStreamSlot);

	    // With two or more methods, StaticStringsHash groups method indexes into buckets and
	    // createSwitch jumps on the operation string to a bucket's label. Within a bucket each
	    // name is still compared with equals. A bucket with no match jumps to switchEnd and then
	    // to the BAD_OPERATION throw.
	    StaticStringsHash stringsHash = getStringsHash(methods);
	    if(stringsHash != null) {
		int bucketCount = stringsHash.buckets.length;
		Label[] labels = new Label[bucketCount];
		Label switchEnd = new Label();
		for(int i=0; i<bucketCount; i++) {
		    labels[i] = new Label();
		}

		stringsHash.createSwitch(assembly, opSlot, labels, switchEnd);

		for(int i=0; i<bucketCount; i++) {
		    assembly.label(labels[i]);
		    for(int j=0; j<stringsHash.buckets[i].length; j++) {
			RemoteMethod method = methods[stringsHash.buckets[i][j]];
			Label skipCase = new Label();

			// Each matched case returns from _invoke inside emitTieMethod, so control reaches
			// skipCase only when the name did not match.
			assembly.ALOAD(opSlot)
				.LDC(method.getIDLName())
				.INVOKE(Constants._String__equals)
				.IFEQ(skipCase);
			emitTieMethod(assembly, method, inStreamSlot, nextSlot);

			assembly.label(skipCase);
		    }
		    assembly.GOTO(switchEnd);
		}
		assembly.label(switchEnd);
	    } else {
		// With exactly one method getStringsHash returns null, and the name is tested directly
		// without hashing.
		for(RemoteMethod method : methods) {
		    Label nextMethod = new Label();
		    assembly.ALOAD(opSlot)
			    .LDC(method.getIDLName())
			    .INVOKE(Constants._String__equals)
			    .IFEQ(nextMethod);

		    emitTieMethod(assembly, method, inStreamSlot, nextSlot);
		    assembly.label(nextMethod);
		}
	    }

	    /*
	     * Default: org.omg.CORBA.BAD_OPERATION
	     */
	    assembly.NEW(Constants.CORBA_BAD_OPERATION)
		  .DUP()
		  .INVOKESPECIAL(Constants.CORBA_BAD_OPERATION, "<init>", void.class, Constants.NO_ARGS)
		  .label(tryEnd)
		  .ATHROW();

	    // The BAD_OPERATION ATHROW follows tryEnd, so it lies outside both handlers. Inside the
	    // range, SystemException is registered first and rethrown as is, while any other Throwable
	    // is wrapped in UnknownException.
	    int exSlot = nextSlot++;
	    Label sysHandler = assembly.label();
	    assembly.ATHROW();
	    assembly.TryCatchBlock(tryStart, tryEnd, sysHandler, Constants.CORBA_SystemException);

	    Label unknownHandler = assembly.label();
	    assembly.ASTORE(exSlot)
		    .NEW(Constants.CORBA_portable_UnknownException)
		    .DUP()
		    .ALOAD(exSlot)
		    .INVOKESPECIAL(Constants.CORBA_portable_UnknownException, "<init>", void.class,
			Constants.java_lang_Throwable)
		    .ATHROW();
	    assembly.TryCatchBlock(tryStart, tryEnd, unknownHandler, Constants.java_lang_Throwable);

	} else {
	    /*
	     * no remote methods at all: always BAD_OPERATION
	     */
	    assembly.THROW_NEW(Constants.CORBA_BAD_OPERATION);
	}

	assembly.end();
    }

    /**
     * Emits one method's branch of _invoke. It unmarshals each argument into its own slot and
     * calls the method on target, turning declared exceptions into exception replies. Otherwise it
     * writes the result into a createReply stream and returns that stream. Slots start at the
     * nextSlot passed in, so branches for different methods reuse the same slots.
     */
    private void emitTieMethod(MethodAssembly assembly,
				RemoteMethod method,
				int inStreamSlot,
				int nextSlot)
    {
	Type returnType = method.getReturnType();
	Type[] arguments = method.getArguments();
	CompoundType[] tieExceptions = getTieExceptions(method);

	// Slot 3 is the ResponseHandler parameter of _invoke, matching handlerSlot in
	// emitTieInvokeMethod.
	int handlerSlot = 3;

	int outStreamSlot = nextSlot++;

	/*
	 * Assign local variable slots
	 */
	int[] argSlots = new int[arguments.length];
	for(int i = 0; i < argSlots.length; i++) {
	    argSlots[i] = nextSlot;
	    nextSlot += arguments[i].getSize();
	}

	/*
	 * Unmarshal arguments
	 */

	for(int i = 0; i < arguments.length; i++) {
	    emitUnmarshalArgument(assembly, inStreamSlot, arguments[i]);
	    assembly.XSTORE(argSlots[i], arguments[i].getClassDef());
	}

	/*
	 * Invoke instance method
	 */
	boolean hasExceptions = tieExceptions != null;
	boolean hasReturn = !returnType.isType(1);

	int retSlot = 0;
	if(hasReturn) {
	    retSlot = nextSlot;
	    nextSlot += returnType.getSize();
	}

	Label tryStart = new Label();
	Label tryEnd = new Label();
	assembly.label(tryStart);
	assembly.THIS()
		.GETFIELD(currentClass, "target", implType.getClassDef());
	for(int i = 0; i < arguments.length; i++) {
	    assembly.XLOAD(argSlots[i], arguments[i].getClassDef());
	}

	assembly.INVOKE(implType.getClassDef(), method.getMethodDef());

	if(hasReturn) {
	    assembly.XSTORE(retSlot, returnType.getClassDef());
	}

	// The try range ends right after the call and the optional result store; the GOTO skips the
	// handler bodies on normal completion.
	if(hasExceptions) {
	    Label afterCatches = new Label();

	    assembly.label(tryEnd);
	    assembly.GOTO(afterCatches);

	    int exSlot = nextSlot++;
	    for(CompoundType exType : tieExceptions) {

		// Each handler stores the exception, writes it into a stream from createExceptionReply and
		// returns that stream. Handler order does not matter because getTieExceptions has already
		// removed types that are subclasses of others in the list.
		Label exHandler = assembly.label();
		assembly.ASTORE(exSlot);

		// IDL entity exceptions that are not CORBA user exceptions are written by their Helper's
		// write method; all others get their repository ID written as a string followed by
		// write_value, matching the stub's reading order.
		if(exType.isIDLEntityException() &&
		   !exType.isCORBAUserException())
		{
		    String javaName = IDLNames.replace(exType.getIDLName(), "::", ".");
		    String helperName = javaName + "Helper";
		    assembly.ALOAD(handlerSlot)
			    .INVOKE(Constants._ResponseHandler__createExceptionReply)
			    .ASTORE(outStreamSlot)
			    .ALOAD(outStreamSlot)
			    .ALOAD(exSlot)
			    .INVOKESTATIC(helperName, "write", void.class, Constants.CORBA_portable_OutputStream,
				exType.getClassDef())
			    .ALOAD(outStreamSlot)
			    .ARETURN();
		} else {
		    assembly.ALOAD(handlerSlot)
			    .INVOKE(Constants._ResponseHandler__createExceptionReply)
			    .CHECKCAST(Constants.CORBA_2_3_portable_OutputStream)
			    .ASTORE(outStreamSlot)
			    .ALOAD(outStreamSlot)
			    .LDC(getExceptionRepositoryID(exType))
			    .INVOKE(Constants._OutputStream__write_string)
			    .ALOAD(outStreamSlot)
			    .ALOAD(exSlot)
			    .CLASS(exType.getClassDef())
			    .INVOKE(Constants._OutputStream__write_value)
			    .ALOAD(outStreamSlot)
			    .ARETURN();
		}
		assembly.TryCatchBlock(tryStart, tryEnd, exHandler, exType.getClassDef());
	    }

	    assembly.label(afterCatches);
	}


	// For void methods the createReply stream is returned empty; otherwise the result is
	// marshalled into it before it is returned.
	assembly.ALOAD(handlerSlot)
		.INVOKE(Constants._ResponseHandler__createReply);
	if(hasReturn) {
	    if(needNewWriteStreamClass(returnType)) {
		assembly.CHECKCAST(Constants.CORBA_2_3_portable_OutputStream);
	    }
	    assembly.ASTORE(outStreamSlot);

	    emitMarshalArgument(assembly, outStreamSlot, returnType, retSlot);
	    assembly.ALOAD(outStreamSlot)
		    .ARETURN();
	} else {
	    assembly.ARETURN();
	}
    }

    /**
     * Returns null for zero or one method, which makes the caller compare names one by one.
     */
    private StaticStringsHash getStringsHash(RemoteMethod[] methods) {
	if(methods.length > 1) {
	    String[] idlNames = new String[methods.length];
	    for(int i=0; i<idlNames.length; i++) {
		idlNames[i] = methods[i].getIDLName();
	    }
	    return new StaticStringsHash(idlNames);
	}
	return null;
    }

    /**
     * Emits code that writes the value in valueSlot to the stream in streamSlot, choosing the
     * write call from getTypeCode. Codes 2 to 256 load a primitive of the matching kind, and all
     * other codes load a reference.
     */
    private void emitMarshalArgument(MethodAssembly assembly,
				      int streamSlot,
				      Type type,
				      int valueSlot)
    {

	// getTypeCode is used so abstract-base compound types take the 16384 path.
	int typeCode = getTypeCode(type);
	switch(typeCode) {
	    case 2:
		assembly.ALOAD(streamSlot).ILOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_boolean);
		break;

	    case 4:
		assembly.ALOAD(streamSlot).ILOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_octet);
		break;

	    case 8:
		assembly.ALOAD(streamSlot).ILOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_wchar);
		break;

	    case 16:
		assembly.ALOAD(streamSlot).ILOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_short);
		break;

	    case 32:
		assembly.ALOAD(streamSlot).ILOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_long);
		break;

	    case 64:
		assembly.ALOAD(streamSlot).LLOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_longlong);
		break;

	    case 128:
		assembly.ALOAD(streamSlot).FLOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_float);
		break;

	    case 256:
		assembly.ALOAD(streamSlot).DLOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_double);
		break;

	    // Code 512 is written as a value with its class given explicitly as String.
	    case 512:
		assembly.ALOAD(streamSlot)
			.ALOAD(valueSlot)
			.CLASS(Constants.java_lang_String);
		assembly.INVOKE(Constants._OutputStream__write_value);
		break;

	    case 1024:
		assembly.ALOAD(streamSlot).ALOAD(valueSlot);
		assembly.INVOKE(Constants._Util__writeAny);
		break;

	    case 2048:
		assembly.ALOAD(streamSlot).ALOAD(valueSlot);
		assembly.INVOKE(Constants._OutputStream__write_Object);
		break;

	    // Codes 4096 and 8192 share Util.writeRemoteObject.
	    case 4096:
	    case 8192:
		assembly.ALOAD(streamSlot).ALOAD(valueSlot);
		assembly.INVOKE(Constants._Util__writeRemoteObject);
		break;

	    case 16384:
		assembly.ALOAD(streamSlot).ALOAD(valueSlot);
		assembly.INVOKE(Constants._Util__writeAbstractObject);
		break;

	    case 32768:
	    case 65536:
	    case 131072:
	    case 262144:
	    case 524288:
		// The value codes share one path; the flag chooses between Util.writeValueOpt and
		// write_value with the declared class, and both need the 2_3 stream that
		// needNewWriteStreamClass requests for these codes.
		if(implType.isValuePassingOptimization() ||
		   globalValuePassingOptimization)
		{
		    assembly.ALOAD(streamSlot).ALOAD(valueSlot);
		    // Code 65536 skips the Serializable cast that every other value code gets before
		    // writing.
		    if(typeCode != 65536) {
			assembly.CHECKCAST(Constants.java_io_Serializable);
		    }
		    assembly.INVOKE(Constants._Util__writeValueOpt);
		} else {
		    assembly.ALOAD(streamSlot).ALOAD(valueSlot);
		    if(typeCode != 65536) {
			assembly.CHECKCAST(Constants.java_io_Serializable);
		    }
		    assembly.CLASS(type.getClassDef());
		    assembly.INVOKE(Constants._OutputStream__write_value);
		}
		break;

	    default:
	    throw new AssertionError("unexpected type code: " + typeCode);
	}
    }

    /**
     * Emits bytecode that unmarshalls a value of the specified type
     * from the InputStream held in the given local variable slot and
     * leaves the value on the stack.
     */
    private void emitUnmarshalArgument(MethodAssembly assembly,
					int streamSlot,
					Type type)
    {

	// The same type-code mapping as emitMarshalArgument, so each read here pairs with the write
	// for that code on the other side.
	int typeCode = getTypeCode(type);
	switch(typeCode) {
	    case 2:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_boolean);
		break;

	    case 4:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_octet);
		break;

	    case 8:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_wchar);
		break;

	    case 16:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_short);
		break;

	    case 32:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_long);
		break;

	    case 64:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_longlong);
		break;

	    case 128:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_float);
		break;

	    case 256:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_double);
		break;

	    case 512:
		assembly.ALOAD(streamSlot);
		assembly.CLASS(Constants.java_lang_String);
		assembly.INVOKE(Constants._InputStream__read_value);
		assembly.CHECKCAST(Constants.java_lang_String);
		break;

	    case 1024:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._Util__readAny);
		// readAny yields Object, so a cast is added only when the declared type is narrower.
		if(type.getClassDef() != Constants.java_lang_Object) {
		    assembly.CHECKCAST(type.getClassDef());
		}
		break;

	    case 2048:
		// A plain CORBA Object is read directly; other types are read with the class named by
		// Util.idlStubName and cast to the declared type.
		if(type.getClassDef() == Constants.CORBA_Object) {
		    assembly.ALOAD(streamSlot);
		    assembly.INVOKE(Constants._InputStream__read_Object);
		} else {
		    assembly.ALOAD(streamSlot);
		    assembly.CLASS(Util.idlStubName(type.getName()));
		    assembly.INVOKE(Constants._InputStream__read_Object_Class);
		    assembly.CHECKCAST(type.getClassDef());
		}
		break;

	    // Remote object codes are read as CORBA objects and passed through
	    // PortableRemoteObject.narrow to the declared class before the cast.
	    case 4096:
	    case 8192:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_Object);
		assembly.CLASS(type.getClassDef());
		assembly.INVOKE(Constants._PortableRemoteObject__narrow);
		assembly.CHECKCAST(type.getClassDef());
		break;

	    case 16384:
		assembly.ALOAD(streamSlot);
		assembly.INVOKE(Constants._InputStream__read_abstract_interface);
		assembly.CHECKCAST(type.getClassDef());
		break;

	    case 32768:
	    case 65536:
	    case 131072:
	    case 262144:
	    case 524288:
		// Mirrors the writing side: readValueOpt when either value-passing flag is set, otherwise
		// read_value with the declared class, followed by a cast in both cases.
		if(implType.isValuePassingOptimization() ||
		   globalValuePassingOptimization)
		{
		    assembly.ALOAD(streamSlot);
		    assembly.INVOKE(Constants._Util__readValueOpt);
		    assembly.CHECKCAST(type.getClassDef());
		} else {
		    assembly.ALOAD(streamSlot);
		    assembly.CLASS(type.getClassDef());
		    assembly.INVOKE(Constants._InputStream__read_value);
		    assembly.CHECKCAST(type.getClassDef());
		}
		break;

	    default:
	    throw new AssertionError("unexpected type code: " + typeCode);
	}
    }

    /**
     * Uses the type's own code unless it is a compound abstract base, which is forced to 16384.
     */
    private int getTypeCode(Type type) {
	int typeCode = type.getTypeCode();
	if(type.isCompound() && ((CompoundType)type).isAbstractBase()) {
	    typeCode = 16384;
	}
	return typeCode;
    }

    /**
     * Reading needs the 2_3 InputStream for code 16384 (read_abstract_interface) in addition to
     * every code that needs the 2_3 OutputStream for writing.
     */
    private static boolean needNewReadStreamClass(Type type) {
	if(type.isType(16384))
	    return true;
	return needNewWriteStreamClass(type);
    }

    /**
     * True exactly for the codes whose marshalling calls write_value or the value-passing helpers
     * (512 and 32768 to 524288); an unknown code throws Error.
     */
    private static boolean needNewWriteStreamClass(Type type) {
	switch(type.getTypeCode()) {
	    case 1:
	    case 2:
	    case 4:
	    case 8:
	    case 16:
	    case 32:
	    case 64:
	    case 128:
	    case 256:
	    case 1024:
	    case 2048:
	    case 4096:
	    case 8192:
	    case 16384:
		return false;
	    case 512:
	    case 32768:
	    case 65536:
	    case 131072:
	    case 262144:
	    case 524288:
		return true;
	    default: throw new Error("unexpected type code: " + type.getTypeCode());
	}
    }

    /**
     * Decides which local-call values are copied through the ORB: false for codes 1 to 512 and
     * 2048, true for 1024 and 4096 to 524288, and Error for anything else.
     */
    private static boolean mustCopy(Type type) {
	switch(type.getTypeCode()) {
	    case 1:
	    case 2:
	    case 4:
	    case 8:
	    case 16:
	    case 32:
	    case 64:
	    case 128:
	    case 256:
	    case 512:
		return false;
	    case 1024:
		return true;
	    case 2048:
		return false;
	    case 4096:
	    case 8192:
	    case 16384:
	    case 32768:
	    case 65536:
	    case 131072:
	    case 262144:
	    case 524288:
		return true;
	    default: throw new Error("unexpected type code: " + type.getTypeCode());
	}
    }

    /**
     * Gets the repository ids of all remote interfaces implemented
     * by the remote class or interface.
     */
    private String[] getRemoteRepIDs() {
	// The collected list is in depth-first order; the steps below only change which ID comes
	// first.
	Type[] types = collectAllRemoteInterfaces();
	int length = types.length;
	boolean implIsInterface = implType.isType(131072);

	CompoundType[] interfaces = implType.getInterfaces();
	int countRemote = countRemote(interfaces, false);
	int idx = 0;

	String[] ids;
	// When implType has code 131072 and more than one direct remote interface, its own ID is put
	// at index 0 ahead of all the collected IDs.
	if(implIsInterface && countRemote > 1) {
	    // insert the impl type's own ID at index 0
	    ids = new String[length+1];
	    ids[0] = implType.getRepositoryID();
	    idx = 1;
	} else {
	    ids = new String[length];

	    // Move the most derived remote type to index 0,
	    // provided there are at least two IDs.
	    if(length > 1) {
		// For a class the impl type itself is moved to the front; for code 131072 with at most one
		// remote interface, the first direct interface with code 8192 is. For example, collected
		// [A, B, C] with firstType C becomes [C, B, A] by a single swap.
		CompoundType firstType = null;

		if(implIsInterface) {
		    for(int i=0; i<interfaces.length; i++) {
			if(interfaces[i].isType(8192)) {
			    firstType = interfaces[i];
			    break;
			}
		    }
		} else {
		    firstType = implType;
		}

		for(int i=0; i<length; i++) {
		    if(types[i] == firstType) {
			if(i > 0) {
			    Type swap = types[0];
			    types[0] = types[i];
			    types[i] = swap;
			}
			break;
		    }
		}
	    }
	}

	// idx is 1 when the impl ID was already placed first, so the collected IDs fill the rest of
	// the array.
	for(int i=0; i<types.length; i++) {
	    ids[idx++] = types[i].getRepositoryID();
	}

	return ids;
    }

    /**
     * Gets all remote interfaces directly and indirectly implemented by
     * the impl class in the order defined by addRemoteInterfaces.
     */
    private Type[] collectAllRemoteInterfaces() {
	// Collects into a list whose insertion order fixes the order of the repository IDs.
	ArrayList<Type> list = new ArrayList<Type>();
	addRemoteInterfaces(list, implType);
	Type[] types = new Type[list.size()];
	list.toArray(types);
	return types;
    }

    /**
     * Adds the specified type if it is an interface, then recursively
     * the remote interfaces it implements, then those of its superclass.
     */
    private void addRemoteInterfaces(ArrayList<Type> list, CompoundType type) {
	// Recursion ends when the superclass chain runs out.
	if(type == null)
	    return;

	// list.contains stops an interface reached by several paths from being added twice.
	if(type.isInterface() && !list.contains(type)) {
	    list.add(type);
	}

	CompoundType[] interfaces = type.getInterfaces();
	for(int i = 0; i < interfaces.length; i++) {
	    if(interfaces[i].isType(8192)) {
		addRemoteInterfaces(list, interfaces[i]);
	    }
	}

	// Superclasses are visited after all interfaces of the current type, so a class's own
	// interfaces come before inherited ones.
	addRemoteInterfaces(list, type.getSuperclass());
    }

    /**
     * For code 131072 the candidates are implType's interfaces; otherwise the only candidate is
     * implType itself. Candidates without code 8192 are dropped.
     */
    private CompoundType[] getDirectRemoteInterfaces() {
	CompoundType[] interfaces = implType.getInterfaces();
	CompoundType[] types;
	if(implType.isType(131072)) {
	    types = interfaces;
	} else {
	    types = new CompoundType[1];
	    types[0] = implType;
	}

	// The result is sized with countRemote on the same candidates, which counts exactly what the
	// loop below keeps, so the array fills exactly.
	CompoundType[] result = new CompoundType[countRemote(types, false)];
	int n = 0;
	for(int i = 0; i < types.length; i++) {
	    if(types[i].isType(8192)) {
		result[n++] = types[i];
	    }
	}

	return result;
    }

    /**
     * Counts code-8192 types, plus code-16384 types when includeAbstract is set.
     */
    private int countRemote(Type[] types, boolean includeAbstract) {
	int count = 0;
	for(int i = 0; i < types.length; i++) {
	    if(types[i].isType(8192) ||
	       (includeAbstract && types[i].isType(16384)))
	    {
		count++;
	    }
	}
	return count;
    }

    /**
     * The argument must be a CompoundType; the ID comes from its IDL exception name.
     */
    private String getExceptionRepositoryID(Type type) {
	return IDLNames.getIDLRepositoryID(((CompoundType)type).getIDLExceptionName());
    }

    /**
     * Drops RemoteException, RuntimeException and Error subclasses from the method's exceptions
     * and compacts the survivors, keeping their order. The remote path passes true to sort them
     * with UserExceptionComparator, which fixes the order of its user-exception tests.
     */
    private CompoundType[] getStubExceptions(RemoteMethod method, boolean sortUserExceptions) {
	CompoundType[] exceptions = method.getExceptions();

	int length = exceptions.length;
	for(int i=0; i<exceptions.length; i++) {
	    Class exClass = exceptions[i].getClassDef();
	    if(RemoteException.class.isAssignableFrom(exClass) ||
	       RuntimeException.class.isAssignableFrom(exClass) ||
	       Error.class.isAssignableFrom(exClass))
	    {
		exceptions[i] = null;
		length--;
	    }
	}
	if(length < exceptions.length) {
	    CompoundType[] types = new CompoundType[length];
	    for(int i=0, n=0; i<exceptions.length; i++) {
		if(exceptions[i] != null)
		    types[n++] = exceptions[i];
	    }
	    exceptions = types;
	}
	if(sortUserExceptions) {
	    Arrays.sort(exceptions, new UserExceptionComparator());
	}
	return exceptions;
    }

    /**
     * Builds the exception handlers for a tie method from the exceptions the implementation
     * throws. Each is mapped to a declared interface exception where one is a supertype, and then
     * RemoteException, RuntimeException and Error subclasses are removed. Entries that are
     * subclasses of, or equal to, another remaining entry are also removed. An empty result is
     * returned as null.
     */
    private CompoundType[] getTieExceptions(RemoteMethod method) {
	CompoundType[] implExceptions = method.getImplExceptions();

	/*
	 * Map class in impl exceptions to interface class,
	 * if existent.
	 */
	int length = implExceptions.length;
	CompoundType[] exceptions = method.getExceptions();
	// After a match exClass becomes the declared class, so a later declared supertype replaces it
	// again. For example, with FooEx thrown and BarEx then Exception declared, FooEx maps to BarEx
	// and then to Exception.
	for(int i=0; i<implExceptions.length; i++) {
	    Class exClass = implExceptions[i].getClassDef();
	    for(int j=0; j<exceptions.length; j++) {
		Class declaredClass = exceptions[j].getClassDef();
		if(declaredClass.isAssignableFrom(exClass)) {
		    implExceptions[i] = exceptions[j];
		    exClass = declaredClass;
		}
	    }
	}

	/*
	 * Delete remote, error, runtime
	 */
	for(int i=0; i<implExceptions.length; i++) {
	    Class exClass = implExceptions[i].getClassDef();
	    if(RemoteException.class.isAssignableFrom(exClass) ||
	       RuntimeException.class.isAssignableFrom(exClass) ||
	       Error.class.isAssignableFrom(exClass))
	    {
		implExceptions[i] = null;
		length--;
	    }
	}

	/*
	 * Identical or super-subclass?
	 */
	for(int i=0; i<implExceptions.length; i++) {
	    if(implExceptions[i] != null) {
		Class exClass = implExceptions[i].getClassDef();
		for(int j=0; j<implExceptions.length; j++) {
		    if(j != i &&
			implExceptions[i] != null &&
			implExceptions[j] != null &&
			exClass.isAssignableFrom(implExceptions[j].getClassDef()))
		    {
			implExceptions[j] = null;
			length--;
		    }
		}
	    }
	}

	/*
	 * Collect remaining exceptions, if any
	 */
	if(length < implExceptions.length) {
	    CompoundType[] types = new CompoundType[length];
	    for(int i=0, n=0; i<implExceptions.length; i++) {
		if(implExceptions[i] != null)
		    types[n++] = implExceptions[i];
	    }
	    implExceptions = types;
	}

	/*
	 * Empty exception set: none (instead of empty declaration)
	 */
	if(implExceptions.length == 0) {
	    return null;
	}

	return implExceptions;
    }
}
