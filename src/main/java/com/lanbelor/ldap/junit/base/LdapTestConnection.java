package com.lanbelor.ldap.junit.base;

import com.lanbelor.ldap.connection.config.FileLdapConfiguration;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.junit.runner.Description;
import org.junit.runner.OrderWith;
import org.junit.runner.manipulation.Ordering;

/**
 * Base of the suites: the connection to the project's directory and shared assertions. The tests
 * of a suite class build on each other, so they run in the order in which they are written.
 */
@OrderWith(LdapTestConnection.DeclarationOrder.class)
public abstract class LdapTestConnection {

	/**
	 * @return a connection with the settings of ldap.properties, bound as the directory manager
	 */
	public static LdapConnection getSimpleLdapTestConnection() {
		return( new LdapConnection(new FileLdapConfiguration()));
	}

	/**
	 * Replaces an attribute of an entry as the directory manager.
	 *
	 * @param value the new value, or null to remove the attribute
	 */
	public static void setAttribute(String dn, String id, String value) throws NamingException {
		LdapContext ctx = getSimpleLdapTestConnection().openContext();
		try {
			ctx.modifyAttributes(new LdapName(dn), new ModificationItem[] { new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE, value == null ? new BasicAttribute(id) : new BasicAttribute(id, value)) });
		} finally {
			ctx.close();
		}
	}

	/**
	 * @return true if the value equals one of the objects
	 */
	public static boolean assertObjectAtLeastOneOfEquals(Object[] one_of, Object value) {
		for (Object candidate : one_of)
			if (candidate.equals(value))
				return( true);
		return( false);
	}

	/**
	 * Orders the tests of a class as its methods stand in its class file, which javac writes in
	 * the order of the source.
	 */
	public static class DeclarationOrder implements Ordering.Factory {

		/**
		 * @return the ordering by the class file
		 */
		public Ordering create(Ordering.Context context) {
			return( new Ordering() {
				@Override
				protected List<Description> orderItems(Collection<Description> descriptions) {
					List<Description> ordered = new ArrayList<Description>(descriptions);
					ordered.sort(Comparator.comparingInt(d -> d.getMethodName() == null ? -1
							: methodNames(d.getTestClass()).indexOf(d.getMethodName())));
					return( ordered);
				}
			});
		}

		private static List<String> methodNames(Class<?> test_class) {
			try (DataInputStream in = new DataInputStream(
					test_class.getResourceAsStream(test_class.getSimpleName() + ".class"))) {
				in.skipBytes(8);
				String[] utf8 = new String[in.readUnsignedShort()];
				for (int i = 1; i < utf8.length; i++) {
					// the constant pool: names are kept, the other constants skipped by their size
					int tag = in.readUnsignedByte();
					if (tag == 1)
						utf8[i] = in.readUTF();
					else if (tag == 5 || tag == 6)
						in.skipBytes(8 + 0 * i++);
					else
						in.skipBytes(tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16 || tag >= 19 ? 2 : 4);
				}
				in.skipBytes(6);
				in.skipBytes(2 * in.readUnsignedShort());
				skipMembers(in);
				List<String> names = new ArrayList<String>();
				for (int count = in.readUnsignedShort(); count > 0; count--) {
					in.skipBytes(2);
					names.add(utf8[in.readUnsignedShort()]);
					in.skipBytes(2);
					skipAttributes(in);
				}
				return( names);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private static void skipMembers(DataInputStream in) throws IOException {
			for (int count = in.readUnsignedShort(); count > 0; count--) {
				in.skipBytes(6);
				skipAttributes(in);
			}
		}

		private static void skipAttributes(DataInputStream in) throws IOException {
			for (int count = in.readUnsignedShort(); count > 0; count--) {
				in.skipBytes(2);
				in.skipBytes(in.readInt());
			}
		}
	}
}
