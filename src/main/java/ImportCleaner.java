import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The {@code ImportCleaner} class reads Java class files and prints the import statements required by the code inside of them.
 * The {@code read} methods read the named Java class file and its inner class files.
 * The {@code getImports} method gets the {@code java.util.Set} of imports that this ImportCleaner has collected.
 *
 * The cleaner parses the class file format directly.
 */
public class ImportCleaner {
	/**
	 * The entry point for the class. The command line arguments are treated as classes to be read.
	 * The cleaner also checks for the strings {@code -usecalls}, {@code -wildcard} and {@code -keepall}
	 * to turn on special behavior for the classes read after them.
	 *
	 * @param args The list of classes and options
	 * @see #setUsecalls(boolean)
	 * @see #setWildcard(boolean)
	 * @see #setKeepall(boolean)
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		ImportCleaner cleaner = new ImportCleaner();
		
		for (int i = 0; i < args.length; i++) {
			// Options take effect only for classes read after them, because filtering happens as
			// each class is read.
			if (args[i].equals("-usecalls"))
				cleaner.setUsecalls(true);
			else if (args[i].equals("-wildcard"))
				cleaner.setWildcard(true);
			else if (args[i].equals("-keepall"))
				cleaner.setKeepall(true);
			else
				cleaner.read(args[i]);
		}
		
		// The TreeSet prints imports sorted, with each one printed once.
		for (Iterator it = cleaner.getImports().iterator(); it.hasNext(); )
			System.out.println("import "+it.next()+";");
	}
	
	/**
	 * Adds the imports from the Java class file, and any inner class files, of the named class to the {@code imports} field.
	 * 
	 *  The class file is looked up relative to the current directory; nothing happens if it doesn't exist.
	 *  
	 *  A trailing {@code .java} or {@code .class} extension is ignored.
	 * @param name The name of the class
	 * @throws IOException
	 */
	public void read(String name) throws IOException {
		String dotJava = ".java", dotClass = ".class";
		
		if (name.endsWith(dotJava))
			name = name.substring(0, name.length() - dotJava.length());
		
		if (name.endsWith(dotClass))
			name = name.substring(0, name.length() - dotClass.length());
		
		String filename = name.replace('.', File.separatorChar);
		
		File file = new File(filename+".class");
		
		if (!file.exists()) return;
		
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) { read(in); } //closed even when reading fails
		
		String dirname = ".";
		int dirsep = filename.lastIndexOf(File.separator);
		if (dirsep > 0) dirname = filename.substring(0, dirsep);
		// "com/x/Foo" gives dirname "com/x" and prefix "Foo$", which matches files such as
		// "Foo$1.class".
		final String prefix = filename.substring(dirsep+1)+"$";
		
		File[] inners = (new File(dirname)).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && name.endsWith(dotClass);
			}
		});
		
		for (int i = 0; i < inners.length; i++)
			try (DataInputStream in = new DataInputStream(new FileInputStream(inners[i]))) { read(in); }
	}

	/**
	 * Reads a class file from the given {@code DataInput} and records the classes it refers to.
	 * This method is the workhorse for the class.
	 * @param input
	 * @throws IOException
	 */
	public void read(DataInput input) throws IOException {
		// Header fields are read only to advance the input.
		input.readInt(); // magic

		input.readShort();
		input.readShort(); // version

		short poolCount = input.readShort();

		int[] classRefs = new int[poolCount];
		int[] nameAndTypes = new int[poolCount];
		// This is a field so readFieldsOrMethods can resolve descriptor indexes; each class file
		// replaces it.
		stringConstants = new String[poolCount];

		// Pool indexes start at 1, so poolCount is one more than the number of slots.
		for (int i = 1; i < poolCount; i++) {
			switch (input.readByte()) {
				case UTF8 :
					stringConstants[i] = input.readUTF(); // modified UTF-8, as the class file holds it
					break;

				case INTEGER :
					input.readInt(); break;
				case FLOAT :
					input.readFloat(); break;
				case LONG :
					// LONG and DOUBLE entries take two pool slots, so the index skips the unused
					// one; without this every later index would be off by one.
					input.readLong(); i++; break;
				case DOUBLE :
					input.readDouble(); i++; break;

				case CLASS :
					classRefs[i] = input.readShort();
					break;
				case STRING :
				case METHOD_TYPE :
				case MODULE :
				case PACKAGE :
					input.readShort();
					break;
				case FIELDREF :
				case METHODREF :
				case INTERFACE_METHODREF :
				case DYNAMIC :
				case INVOKE_DYNAMIC :
					input.readShort();
					input.readShort();
					break;
				case METHOD_HANDLE :
					input.readByte(); // reference kind
					input.readShort();
					break;
				case NAME_AND_TYPE :
					input.readShort();
					nameAndTypes[i] = input.readShort();
					break;
			}
		}

		input.readShort(); // access
		short thisClass = input.readShort();
		input.readShort(); // super class

		short itfcount = input.readShort();

		for (int i = 0; i < itfcount; i++) input.readShort(); // interfaces

		String thisClassName = stringConstants[classRefs[thisClass]];
		//check the thisClassName for $
		if (thisClassName.indexOf('$') == -1) //if not inner class, thisPackageName is everything up to and including the last '/'
			thisPackageName = thisClassName.substring(0, thisClassName.lastIndexOf("/")+1).replace('/', '.'); //dotted form, as compared in add

		// Fields come first and methods second; both share one layout and must be read in file
		// order.
		readFieldsOrMethods(input);
		readFieldsOrMethods(input);

		for (int i = 1; i < poolCount; i++) {
			// Only CLASS entries have a nonzero classRefs value, so this visits each referenced
			// class once per pool slot.
			if ((classRefs[i] != 0) && (i != thisClass)) add(stringConstants[classRefs[i]]); //record every referenced class except the one being read
		}

		for (int i = 0; i < poolCount; i++) {
			if (nameAndTypes[i] != 0) {
				String descriptor = stringConstants[nameAndTypes[i]];
				// usecalls only governs descriptors of referenced members; this class's own field
				// and method descriptors are always added.
				if (usecalls) addFromDescriptor(descriptor); //classes named in the descriptors of referenced fields and methods
			}
		}
	}

	/**
	 * Reads fields or methods from the data.
	 * @param input The class file data
	 * @throws IOException
	 */
	private void readFieldsOrMethods(DataInput input) throws IOException {
		for (int fmCount = input.readShort(); fmCount > 0; fmCount--)  {
			input.readShort();
			input.readShort();
			addFromDescriptor(stringConstants[input.readShort()]); //classes named in the field or method descriptor

			for (int atrCount = input.readShort(); atrCount > 0; atrCount--) {
				input.readShort();
				for (int atrLength = input.readInt(); atrLength > 0; atrLength--)
					input.readByte();
			}
		}

	}

	/**
	 * Parses the descriptor and looks for class signatures, which are sent along to add if found.
	 * @param descriptor String
	 */
	public void addFromDescriptor(String descriptor) {
		boolean moreClasses = true;
		int next = 0;

		while (moreClasses) {
			// In "(Ljava/lang/String;I)V" this yields "java/lang/String", and the search resumes
			// from the ';'.
			int start = descriptor.indexOf("L", next);
			if (start >= 0) {
				next = descriptor.indexOf(";", start);
				if (next >= 0) {
					add(descriptor.substring(start+1, next));
				}
			} else {
				moreClasses = false;
			}
		}
	}

	/**
	 * Adds the named class to this cleaner's list of imports.
	 *
	 * Unless keepall is set, we don't add the class if it's in java.lang or in this same package.
	 *
	 * @param clazz String of class name to add
	 */
	public void add(String clazz) {
		if (clazz.startsWith("[")) { addFromDescriptor(clazz); return; } //an array class: its element class, if any
		int innerClass = clazz.indexOf('$');
		// An inner class is imported through its outer class, so "java/util/Map$Entry" becomes
		// "java.util.Map".
		if (innerClass >= 0) clazz = clazz.substring(0, innerClass);
		clazz = clazz.replace('/', '.'); //internal names use '/' as the package separator

		if (!keepall) {
			if (isInPackage(clazz, "java.lang")) return;
			if (isInPackage(clazz, thisPackageName)) return;
		}

		if (wildcard) {
			int p = clazz.lastIndexOf('.');
			if (p >= 0) {
				// The trailing '.' is kept, so "java.util.List" becomes "java.util.*". A class
				// with no package adds nothing in wildcard mode.
				String pkg = clazz.substring(0, p+1);
				imports.add(pkg+"*");
			}
		} else {
			imports.add(clazz);
		}
	}

	/**
	 * Checks whether a class lies directly in the given package, not in a subpackage of it.
	 *
	 * @param clazz Name of class to check
	 * @param pkg Package name to check against
	 * @return Whether the clazz param starts with the pkg param and has no further package parts
	 */
	private boolean isInPackage(String clazz, String pkg) {
		if (!clazz.startsWith(pkg))
			return false;

		// An empty package means the default package, which only holds names with no '.'.
		if (pkg.length() == 0)
			return clazz.indexOf('.') == -1;
		else
			return clazz.indexOf('.', pkg.length()+1) == -1;
	}

	/**
	 * Returns the TreeSet representing the collected imports.
	 * @return TreeSet of imports
	 */
	public Set getImports() {
		return imports;
	}

	/**
	 * Sets the usecalls mode for this class.
	 * @param b boolean
	 */
	public void setUsecalls(boolean b) { usecalls = b; }

	/**
	 * Sets the wildcard mode for this class.
	 * @param b boolean
	 */
	public void setWildcard(boolean b) { wildcard = b; }

	/**
	 * Sets the keepall mode for this class.
	 * @param b boolean
	 */
	public void setKeepall(boolean b) { keepall = b; }

	private String thisPackageName = ""; //no package name by default
	private TreeSet imports = new TreeSet();
	private String[] stringConstants;
	private boolean usecalls, wildcard, keepall;

	// constant pool tags from the class file format
	public static final int CLASS 					= 7;
	public static final int FIELDREF 				= 9;
	public static final int METHODREF 				= 10;
	public static final int INTERFACE_METHODREF 	= 11;
	public static final int STRING 					= 8;
	public static final int INTEGER 				= 3;
	public static final int FLOAT 					= 4;
	public static final int LONG 					= 5;
	public static final int DOUBLE 					= 6;
	public static final int NAME_AND_TYPE 			= 12;
	public static final int UTF8 					= 1;
	public static final int METHOD_HANDLE 			= 15;
	public static final int METHOD_TYPE 			= 16;
	public static final int DYNAMIC 				= 17;
	public static final int INVOKE_DYNAMIC 			= 18;
	public static final int MODULE 					= 19;
	public static final int PACKAGE 				= 20;

}
