/*
 * Command-line tool that runs one named application-management command against a remote server.
 * `run` parses the global options and chooses a `Command` by name, which consumes its own
 * arguments. It then connects to the management EJB over JNDI and IIOP and passes the resulting
 * `Management` bean to the command. Install, uninstall, start, stop and restart register a
 * `DeploymentListener` on the deployer's object name for the duration of the call, and remove it
 * in a `finally` block, so progress messages for that one application are printed. Every argument
 * error ends as an `ArrayIndexOutOfBoundsException` that is turned into the usage text. The
 * listing commands print fixed-width 78-character rows built by `formatCell`.
 */
package com.fensalor.tools.appctl;

import com.fensalor.deploy.runtime.DeploymentNotification;
import com.fensalor.deploy.runtime.J2EEApplicationMBean;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEDeployerMBean;
import com.fensalor.deploy.runtime.J2EEModuleMBean;
import com.fensalor.jmx.MBeanProxy;
import com.fensalor.security.Role;
import com.fensalor.util.RemoteBufferImpl;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class Main
{
	/**
	 * Receives usage and listing output; errors and the password prompt go to `System.err`, and
	 * deployment messages go straight to `System.out`.
	 */
	private PrintStream out;

	private static StringManager sm = StringManager.getManager();

	public Main(PrintStream out)
	{
		this.out = out;
	}

	public static void main(String[] args)
	{
		// Exit status is 0 when the command succeeds and 1 on any parse, connection or command
		// failure.
		System.exit(new Main(System.out).run(args) ? 0 : 1);
	}

	public boolean run(String[] args)
	{
		String serverName = null;
		String password = null;
		Command command = null;

		try {
			int i;
			// The option loop stops at the first argument without a leading dash, which is taken
			// as the command name. A missing value after `-s` or `-p` makes `args[++i]` throw, and
			// an unknown option throws deliberately; both end in the usage text.
			for (i = 0; i < args.length; i++) {
				if (args[i].equals("-s"))
					serverName = args[++i];
				else if (args[i].equals("-p"))
					password = args[++i];
				else if (args[i].startsWith("-"))
					throw new ArrayIndexOutOfBoundsException();
				else
					break;
			}

			// With no command name left, `args[i]` throws and the usage text is shown.
			String name = args[i++];
			if (name.equals("install"))
				command = new InstallCommand();
			else if (name.equals("uninstall"))
				command = new UninstallCommand();
			else if (name.equals("list"))
				command = new ListCommand();
			else if (name.equals("start"))
				command = new StartCommand();
			else if (name.equals("stop"))
				command = new StopCommand();
			else if (name.equals("restart"))
				command = new RestartCommand();
			else if (name.equals("list-module"))
				command = new ListModuleCommand();
			else if (name.equals("list-role"))
				command = new ListRoleCommand();
			else if (name.equals("assign-role"))
				command = new AssignRoleCommand();
			else if (name.equals("unassign-role"))
				command = new UnassignRoleCommand();
			else
				throw new ArrayIndexOutOfBoundsException();

			// `parseArgs` returns the index just after what it consumed, so a smaller value means
			// unused trailing arguments. For example, "start app extra" leaves the index pointing
			// at "extra", which is less than `args.length`, so usage is printed.
			int errOffset = command.parseArgs(args, i);
			if (errOffset < args.length)
				throw new ArrayIndexOutOfBoundsException();
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			printUsage();
			return false;
		}

		// The default server is the local host on port 6888, the same port used below when `-s`
		// gives no port.
		if (serverName == null)
			serverName = "localhost:6888";
		// Without `-p` the password is prompted for on `System.err` and read as one line from
		// standard input.
		if (password == null) {
			try {
				System.err.print(sm.get("appctl.enter.password"));
				System.err.flush();
				password = readPasswd(System.in);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}

		try {
			// The login name is always "admin"; only the server and password come from the command
			// line.
			Management console = getMEJB(serverName, "admin", password);
			return command.run(console);
		}
		catch (Exception ex) {
			System.err.println(ex.toString());
			return false;
		}
	}

	/**
	 * Reads characters until "\n", "\r\n" or end of input, and the terminator is not stored. Each
	 * byte read is cast straight to a char. The working buffer grows in steps of 128, and every
	 * array that held the password is blanked with spaces before being dropped.
	 */
	private String readPasswd(InputStream in) throws IOException
	{
		char[] buf = new char[128];
		char[] passwd = buf;

		int size = buf.length;
		int off = 0;
		int ch;
		loop: while ((ch = in.read()) != -1) {
			switch (ch) {
			case '\r': {
				// a lone '\r' is kept; the following char is pushed back
				int next = in.read();
				// A '\r' followed by some other character pushes that character back. The `break`
				// only leaves the switch, so the '\r' itself is stored, and the pushed-back
				// character is read on the next pass through the wrapper now held in `in`. A '\r'
				// at end of input ends the loop without storing it.
				if (next != '\n' && next != -1) {
					if (!(in instanceof PushbackInputStream))
						in = new PushbackInputStream(in);
					((PushbackInputStream)in).unread(next);
					break;
				}
				break loop;
			}
			case '\n':
				break loop;
			}
			// `size` counts the free slots left. After 128 characters it drops to -1, and a
			// 256-character buffer is allocated. `size` then becomes 256 - 128 - 1 = 127, because
			// one slot goes to the character stored just below.
			if (--size < 0) {
				buf = new char[off + 128];
				size = buf.length - off - 1;
				System.arraycopy(passwd, 0, buf, 0, off);
				Arrays.fill(passwd, ' ');
				passwd = buf;
			}
			passwd[off++] = (char)ch;
		}
		// An empty line or immediate end of input gives an empty string.
		if (off == 0)
			return "";
		String s = new String(passwd, 0, off);
		Arrays.fill(passwd, ' ');
		return s;
	}

	private void printUsage()
	{
		out.println(sm.get("appctl.usage"));
	}

	Management getMEJB(String serverName, String username, String password)
			throws Exception
	{
		Hashtable env = new Hashtable();
		env.put(InitialContext.INITIAL_CONTEXT_FACTORY,
				"com.fensalor.naming.jndi.CNContextFactory");
		env.put(InitialContext.PROVIDER_URL, "iiop://" + serverName);
		env.put(InitialContext.SECURITY_PRINCIPAL, username);
		env.put(InitialContext.SECURITY_CREDENTIALS, password);
		// The login becomes the process's primary security controller, whose credential the
		// MEJB's listener registrations connect with.
		if (System.getProperty("com.fensalor.security.authHost") == null) {
			int colon = serverName.lastIndexOf(':');
			System.setProperty("com.fensalor.security.authHost",
					colon < 0 ? serverName : serverName.substring(0, colon));
			System.setProperty("com.fensalor.security.authPort",
					colon < 0 ? "6888" : serverName.substring(colon + 1));
		}

		InitialContext ctx = new InitialContext(env);
		// The looked-up reference is an RMI-IIOP stub, so it must be narrowed before it can be
		// cast to `ManagementHome`.
		ManagementHome home = (ManagementHome)PortableRemoteObject.narrow(
				ctx.lookup("ejb/mgmt/MEJB"), ManagementHome.class);
		return home.create();
	}

	J2EEDeployerMBean getJ2EEDeployer(Management console)
	{
		// Returns a proxy that carries each `J2EEDeployerMBean` call through the `Management` bean
		// to the deployer's fixed object name.
		return (J2EEDeployerMBean)MBeanProxy.create(J2EEDeployerMBean.class,
				console, J2EEDeployer.OBJECT_NAME);
	}

	J2EEApplicationMBean findApplication(Management console, String name)
			throws InstanceNotFoundException, MalformedObjectNameException,
			IOException
	{
		// The name is inserted into the pattern as given, and the pattern matches any domain and
		// any extra key properties. If several MBeans match, the first one returned by the set's
		// iterator is used.
		StringBuilder sb = new StringBuilder();
		sb.append("*:j2eeType=J2EEApplication,name=");
		sb.append(name);
		sb.append(",*");
		ObjectName query = new ObjectName(sb.toString());

		Set set = console.queryNames(query, null);
		if (set.isEmpty())
			throw new InstanceNotFoundException("No such application");
		ObjectName objName = (ObjectName)set.iterator().next();
		return (J2EEApplicationMBean)MBeanProxy.create(
				J2EEApplicationMBean.class, console, objName);
	}

	/**
	 * Writes `s` into `buf[off]` through `buf[off+width-1]`; a null `s` leaves the cell as the
	 * caller filled it. Characters up to `width-3` are copied, and later positions up to `width`
	 * become dots. For example, a 12-character string in a width-10 cell keeps its first 7
	 * characters followed by "...". A 9-character string shows 7 characters and "..".
	 */
	static void formatCell(char[] buf, int off, int width, String s)
	{
		if (s == null)
			return;

		for (int i = 0; i < s.length(); i++) {
			if (i < width - 3)
				buf[off + i] = s.charAt(i);
			else if (i < width)
				buf[off + i] = '.';
			else
				break;
		}
	}

	/**
	 * `parseArgs` consumes arguments from `off` and returns the next unused index, throwing
	 * `ArrayIndexOutOfBoundsException` when a required one is missing. `run` returns the success
	 * flag that becomes the exit status.
	 */
	private interface Command
	{
		int parseArgs(String[] args, int off);
		boolean run(Management console) throws Exception;
	}

	private class InstallCommand implements Command
	{
		boolean noverify;
		boolean remote;
		String appName;
		String filename;
		String configName;
		String virtualHost;
		String baseContext;

		public int parseArgs(String[] args, int off)
		{
			// Two positional arguments are required: the application name, then the archive file.
			appName = args[off++];
			filename = args[off++];

			// Options are read until the first unrecognised argument, whose index is returned so
			// that `Main.run` prints usage.
			for (; off < args.length; off++) {
				if (args[off].equals("-noverify"))
					noverify = true;
				else if (args[off].equals("-remote"))
					remote = true;
				else if (args[off].equals("-config"))
					configName = args[++off];
				else if (args[off].equals("-vhost"))
					virtualHost = args[++off];
				else if (args[off].equals("-context"))
					baseContext = args[++off];
				else
					break;
			}
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			String[] ejbcArgs = new String[] {
				"-nowarn",
				filename
			};

			// Unless `-noverify` is given, the archive is first passed to the ejbgen tool with
			// "-nowarn". A false result stops the install before the deployer is called.
			if (!noverify) {
				com.fensalor.tools.ejbgen.Main ejbc =
						new com.fensalor.tools.ejbgen.Main(out);
				if (!ejbc.generate(ejbcArgs))
					return false;
			}

			File file = new File(filename);
			File config = (configName != null) ? new File(configName) : null;
			J2EEDeployerMBean deployer = getJ2EEDeployer(console);
			ListenerRegistration listenerReg = console.getListenerRegistry();
			// The listener is registered before `deploy` so that notifications raised during
			// deployment are printed.
			DeploymentListener listener = new DeploymentListener(appName);
			listenerReg.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);

			// With `-remote`, the archive and optional config travel as `RemoteBufferImpl`
			// objects. The other branch sends only absolute paths, resolved against this process's
			// working directory.
			if (remote) {
				RemoteBufferImpl buffer = null;
				RemoteBufferImpl configBuffer = null;
				try {
					buffer = new RemoteBufferImpl(file);
					if (config != null)
						configBuffer = new RemoteBufferImpl(config);
					deployer.deploy(appName, buffer, configBuffer,
							virtualHost, baseContext, "auto");
				}
				finally {
					// The listener is removed first, then whichever buffers were opened are
					// closed, even when `deploy` throws.
					listenerReg.removeNotificationListener(
							J2EEDeployer.OBJECT_NAME, listener);
					if (buffer != null)
						buffer.close();
					if (configBuffer != null)
						configBuffer.close();
				}
			}
			else {
				try {
					deployer.deploy(appName,
							file.getAbsolutePath(),
							(config == null) ? null : config.getAbsolutePath(),
							virtualHost, baseContext, "auto", null, null, null,
							null);
				}
				finally {
					listenerReg.removeNotificationListener(
							J2EEDeployer.OBJECT_NAME, listener);
				}
			}
			return true;
		}
	}

	private class UninstallCommand implements Command
	{
		String appName;

		public int parseArgs(String[] args, int off)
		{
			this.appName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			J2EEDeployerMBean deployer = getJ2EEDeployer(console);
			ListenerRegistration listenerReg = console.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName);
			listenerReg.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				// Undeploys by application name through the deployer. The listener filters the
				// deployer's notifications to this application.
				deployer.undeploy(appName);
			}
			finally {
				listenerReg.removeNotificationListener(
						J2EEDeployer.OBJECT_NAME, listener);
			}
			return true;
		}
	}

	private class StartCommand implements Command
	{
		String appName;

		public int parseArgs(String[] args, int off)
		{
			this.appName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			// The application is looked up before the listener is registered, so an unknown name
			// fails with `InstanceNotFoundException` and nothing is left registered.
			J2EEApplicationMBean deployment = findApplication(console, appName);
			ListenerRegistration listenerReg = console.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName);
			listenerReg.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				deployment.start();
			}
			finally {
				listenerReg.removeNotificationListener(
						J2EEDeployer.OBJECT_NAME, listener);
			}
			return true;
		}
	}

	private class StopCommand implements Command
	{
		String appName;

		public int parseArgs(String[] args, int off)
		{
			this.appName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			// The same lookup-then-listen order as start applies. Notifications come from the
			// deployer's object name, not from the application's.
			J2EEApplicationMBean deployment = findApplication(console, appName);
			ListenerRegistration listenerReg = console.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName);
			listenerReg.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				deployment.stop();
			}
			finally {
				listenerReg.removeNotificationListener(
						J2EEDeployer.OBJECT_NAME, listener);
			}
			return true;
		}
	}

	private class RestartCommand implements Command
	{
		String appName;

		public int parseArgs(String[] args, int off)
		{
			this.appName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			// Restart follows the same lookup, listen, call and remove sequence as start and stop.
			J2EEApplicationMBean deployment = findApplication(console, appName);
			ListenerRegistration listenerReg = console.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName);
			listenerReg.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				deployment.restart();
			}
			finally {
				listenerReg.removeNotificationListener(
						J2EEDeployer.OBJECT_NAME, listener);
			}
			return true;
		}
	}

	private class ListCommand implements Command
	{
		/**
		 * Takes no arguments, so any trailing argument makes `Main.run` print usage.
		 */
		public int parseArgs(String[] args, int off)
		{
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			// Matches every J2EEApplication MBean in any domain.
			ObjectName query = new ObjectName("*:j2eeType=J2EEApplication,*");
			Set set = console.queryNames(query, null);
			// One 78-character row buffer is reused: first filled with dashes for the rule line,
			// then refilled for each row by `formatLine`.
			char[] buf = new char[78];
			out.println(sm.get("appctl.list.title"));
			Arrays.fill(buf, '-');
			out.println(buf);
			for (Iterator it = set.iterator() ; it.hasNext() ; ) {
				ObjectName objName = (ObjectName)it.next();
				J2EEApplicationMBean deployment =
						(J2EEApplicationMBean)MBeanProxy.create(
						J2EEApplicationMBean.class, console, objName);
				formatLine(buf,
						deployment.getName(),
						deployment.getDescription(),
						deployment.getStateString());
				out.println(buf);
			}
			return true;
		}

		private void formatLine(char[] buf,
								String name,
								String description,
								String state)
		{
			// Columns are name 0–19, description 21–66 and state 68–77. Positions 20 and 67 remain
			// spaces and separate the cells.
			Arrays.fill(buf, ' ');
			formatCell(buf,  0, 20, name);
			formatCell(buf, 21, 46, description);
			formatCell(buf, 68, 10, state);
		}
	}

	private class ListModuleCommand implements Command
	{
		String appName;

		public int parseArgs(String[] args, int off)
		{
			this.appName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			J2EEApplicationMBean deployment = findApplication(console, appName);
			// Each module entry is an object name string, parsed below to build a module proxy.
			String[] modules = deployment.getModules();
			char[] buf = new char[78];
			out.println(sm.get("appctl.module.list.title"));
			Arrays.fill(buf, '-');
			out.println(buf);
			for (int i = 0; i < modules.length; i++) {
				J2EEModuleMBean module =
						(J2EEModuleMBean)MBeanProxy.create(
						J2EEModuleMBean.class, console,
						new ObjectName(modules[i]));
				formatLine(buf, module.getName(),
						module.getModuleType().toString(),
						module.getDescription());
				out.println(buf);
			}
			return true;
		}

		private void formatLine(char[] buf,
								String name,
								String type,
								String description)
		{
			Arrays.fill(buf, ' ');
			formatCell(buf,  0, 20, name);
			formatCell(buf, 21,  6, type);
			// Columns are name 0–19, type 21–26 and description 28–77, so the last cell ends
			// exactly at the buffer's end.
			formatCell(buf, 28, 50, description);
		}
	}

	private class ListRoleCommand implements Command
	{
		String appName;

		public int parseArgs(String[] args, int off)
		{
			this.appName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			J2EEApplicationMBean deployment = findApplication(console, appName);
			Role[] roles = deployment.getSecurityRoles();
			for (int i = 0; i < roles.length; i++) {
				String roleName = roles[i].getName();
				String description = roles[i].getDescription();
				// Users and groups are fetched per role by role name, so each role costs two extra
				// remote calls.
				String[] users = deployment.getAssignedUsers(roleName);
				String[] groups = deployment.getAssignedGroups(roleName);

				out.print("Role: ");
				out.print(roleName);
				if (description != null && description.length() > 0) {
					out.print(" (");
					out.print(description);
					out.print(")");
				}
				out.println();

				out.print("  users: ");
				for (int j = 0; j < users.length; j++) {
					out.print(" ");
					out.print(users[j]);
				}
				out.println();

				out.print("  groups:");
				for (int j = 0; j < groups.length; j++) {
					out.print(" ");
					out.print(groups[j]);
				}
				out.println();
				out.println();
			}
			return true;
		}
	}

	private class AssignRoleCommand implements Command
	{
		String appName;
		String roleName;
		String[] users;
		String[] groups;

		public int parseArgs(String[] args, int off)
		{
			appName = args[off++];
			roleName = args[off++];
			List userList = Utils.newList();
			List groupList = Utils.newList();
			// Names after the role count as users until `-g`, and `-u` and `-g` may switch back
			// and forth. For example, "app r alice -g staff -u bob" gives users [alice, bob] and
			// groups [staff]. The loop consumes every remaining argument, so trailing arguments
			// never trigger usage, and either array may be empty.
			boolean user = true;
			for (; off < args.length; off++) {
				if (args[off].equals("-u"))
					user = true;
				else if (args[off].equals("-g"))
					user = false;
				else if (user)
					userList.add(args[off]);
				else
					groupList.add(args[off]);
			}
			users = (String[])userList.toArray(new String[userList.size()]);
			groups = (String[])groupList.toArray(new String[groupList.size()]);
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			J2EEApplicationMBean deployment = findApplication(console, appName);
			deployment.assignRole(roleName, users, groups);
			return true;
		}
	}

	private class UnassignRoleCommand implements Command
	{
		String appName;
		String roleName;

		public int parseArgs(String[] args, int off)
		{
			appName = args[off++];
			roleName = args[off++];
			return off;
		}

		public boolean run(Management console) throws Exception
		{
			J2EEApplicationMBean deployment = findApplication(console, appName);
			// Takes only the application and role names; no users or groups are passed.
			deployment.unassignRole(roleName);
			return true;
		}
	}

	/**
	 * Serves as both listener and filter for one application name. Commands pass the same instance
	 * in both roles when registering.
	 */
	private static class DeploymentListener
		implements NotificationListener, NotificationFilter
	{
		private String name;

		DeploymentListener(String name)
		{
			this.name = name;
		}

		public void handleNotification(Notification note, Object handback)
		{
			// Prints the notification's message to `System.out` rather than to the tool's `out`
			// stream.
			System.out.println(note.getMessage());
		}

		public boolean isNotificationEnabled(Notification note)
		{
			// Accepts only `DeploymentNotification`s whose application name equals the one this
			// listener was built with.
			if (!(note instanceof DeploymentNotification))
				return false;
			DeploymentNotification notify = (DeploymentNotification)note;
			return name.equals(notify.getApplicationName());
		}
	}
}
