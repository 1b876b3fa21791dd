/*
 * Runs AppReleaseInfo with "-t" and captures what it prints, expecting eleven lines, each holding
 * one release value after its name and a colon.
 */
package velrovio.junit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

import velrovio.AppReleaseInfo;

/**
 * The text form of the release values.
 */
public class AppReleaseInfoTest
{
	@Test
	public void textPrintsEachValueWithItsName() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Redirects standard output into a buffer with autoflush on, so all printed text is in the
		// buffer once main returns.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			// Restored in finally, otherwise a failure would leave later output going into the
			// buffer.
			System.setOut(out);
		}
		// A twelfth line or a missing value changes this count.
		String[] lines = buffer.toString("UTF-8").split("\n");
		Assert.assertEquals(11, lines.length);
		String text = buffer.toString("UTF-8");
		// Each pair must end with a newline, so a value cannot pass as the prefix of a longer one.
		for (String line : new String[] { "Project: VelroVio", "Version: TS-3.2.0", "BuildNumber: 1141", "BuildTimeStamp: 20201020-1313",
				"BuildRevision: 0", "BuildHost: jenkins 10.10.8.68", "Company: Example Vendor GmbH.", "Copyright: Example Vendor GmbH.",
				"Mail: office@vendor.example", "Home: http://www.vendor.example", "BuildDate: " + new java.util.Date(1603192405437L) })
			Assert.assertTrue(line, text.contains(line + "\n"));
	}
}
