package _ibmjsp;

/** A precompiled page class. */
public class _index extends webtest.apps.jsp.Page {
}
