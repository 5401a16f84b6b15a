package dk.galbemex;

/**
 * Sub-class of <code>AlneDexBase</code> which loads the AlneDex5-jni library.
 */
public class AlneDex5 extends AlneDexBase {

	static {
		// This runs once, when the class is first used, before any constructor.
		System.loadLibrary("AlneDex5-jni");
	}

	public AlneDex5() {
		super(true);
	}

	private AlneDex5(boolean create_instance) {
		super(create_instance);
	}

	/**
	 * This method loads the AlneDex5-jni library without creating an instance
	 */
	public static void loadLibrary() {
		new AlneDex5(false);
	}

}
