/*
 * Page-turning callbacks that ArrowMenuItem calls on a click; IndicatorMenu implements them.
 */
package indicators;

interface Pager {

	void previousPage();

    void nextPage();

}
