import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Runs ImportCleaner as a user does, in the folder of the fixture classes (see pom.xml).
 */
public class ImportCleanerTest {
	/**
	 * Runs main with the given arguments and returns what it prints, one line per import.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			ImportCleaner.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}

	/**
	 * Job 1: sorted, each once, without java.lang or the own package, with the inner class's HashMap.
	 */
	@Test
	public void plainRun() throws Exception {
		assertEquals("import java.lang.invoke.LambdaMetafactory;\n"
			+ "import java.lang.invoke.MethodHandles;\n"
			+ "import java.lang.invoke.StringConcatFactory;\n"
			+ "import java.util.ArrayList;\n"
			+ "import java.util.HashMap;\n"
			+ "import java.util.List;\n", run("fixture.Plain.class"));
	}

	/**
	 * Job 2: java.io.Console is named only in the descriptor of a called method.
	 */
	@Test
	public void usecallsAddsCalledDescriptors() throws Exception {
		assertTrue(run("-usecalls", "fixture.Plain").contains("import java.io.Console;\n"));
	}

	/**
	 * Job 3: one wildcard import per package.
	 */
	@Test
	public void wildcard() throws Exception {
		assertEquals("import java.lang.invoke.*;\nimport java.util.*;\n", run("-wildcard", "fixture.Plain"));
	}

	/**
	 * Job 4: keepall keeps java.lang and the own package, for the classes named after it alone.
	 */
	@Test
	public void keepallAppliesAfterIt() throws Exception {
		String printed = run("fixture.sub.Grid", "-keepall", "fixture.Holder");
		assertTrue(printed.contains("import java.lang.Object;\n"));
		assertTrue(printed.contains("import fixture.Plain;\n"));
		assertFalse(printed.contains("import java.lang.Enum;\n")); // Grid's, read before -keepall
	}

	/**
	 * Job 5: read(DataInput) on any stream, then getImports.
	 */
	@Test
	public void readStream() throws Exception {
		ImportCleaner cleaner = new ImportCleaner();
		cleaner.read(new DataInputStream(getClass().getResourceAsStream("/fixture/Holder.class")));
		assertEquals(Arrays.asList(new String[] { "fixture.sub.Grid" }), Arrays.asList(cleaner.getImports().toArray()));
	}

	/**
	 * A name with no class file prints nothing.
	 */
	@Test
	public void missingClass() throws Exception {
		assertEquals("", run("fixture.Missing"));
	}

	/**
	 * An array class gives its element class, and an array of a primitive type nothing.
	 */
	@Test
	public void arrayClasses() throws Exception {
		assertEquals("import java.io.File;\n", run("fixture.sub.Grid"));
		assertFalse(run("-keepall", "fixture.sub.Grid").contains("["));
	}

	/**
	 * Fields and method parameters are filtered against the package of the class being read.
	 */
	@Test
	public void ownPackageInFieldsAndMethods() throws Exception {
		assertEquals("import fixture.sub.Grid;\n", run("fixture.Holder"));
	}

	/**
	 * Names are modified UTF-8 in the class file, so a name beyond ASCII prints as written.
	 */
	@Test
	public void nonAsciiName() throws Exception {
		assertTrue(run("-keepall", "fixture.Holder").contains("import fixture.Größe;\n"));
	}
}
