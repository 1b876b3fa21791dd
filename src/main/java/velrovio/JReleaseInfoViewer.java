package velrovio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.BorderLayout;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release values of a ReleaseInfo class, each with its name: in a window or as text.
 */
public class JReleaseInfoViewer {

	private final String[][] values;

	/**
	 * @param info_class a ReleaseInfo class with a public constructor without arguments
	 * @throws Exception if the class cannot be created
	 */
	public JReleaseInfoViewer(Class<? extends ReleaseInfo> info_class) throws Exception {
		ReleaseInfo info = info_class.getDeclaredConstructor().newInstance();
		Method[] getters = Arrays.stream(ReleaseInfo.class.getDeclaredMethods())
				.filter(m -> Modifier.isAbstract(m.getModifiers()))
				.sorted(Comparator.comparing(Method::getName)).toArray(Method[]::new);
		this.values = new String[getters.length][];
		for (int i = 0; i < getters.length; i++)
			this.values[i] = new String[] { getters[i].getName().substring(3), String.valueOf(getters[i].invoke(info)) };
	}

	/**
	 * Prints each value on a line of its own: name, colon, value.
	 */
	public void showText() {
		for (String[] value : this.values)
			System.out.println(value[0] + ": " + value[1]);
	}

	/**
	 * Opens a window with the values; its Close button and its close box end it.
	 */
	public void showInfo() {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Release Info");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(new JScrollPane(new JTable(this.values, new String[] { "Name", "Value" })), BorderLayout.CENTER);
			JButton close = new JButton("Close");
			close.addActionListener(e -> frame.dispose());
			frame.add(close, BorderLayout.SOUTH);
			frame.setSize(480, 280);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
