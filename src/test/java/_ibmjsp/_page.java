package _ibmjsp;

/** The class the test compiler writes for /page.jsp (kept out of the application). */
public class _page extends webtest.apps.jsp.Page {
}
