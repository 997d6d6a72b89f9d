package _ibmjsp.a.b_c;

/** A precompiled page class. */
public class _x extends webtest.apps.jsp.Page {
}
