package indicators;

public class LayoutConstraint {

	/**
	 * Only classes in this package may construct these.
	 */
	LayoutConstraint() {
	}
}
