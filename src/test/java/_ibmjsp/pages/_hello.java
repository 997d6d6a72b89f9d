package _ibmjsp.pages;

/** A precompiled page class. */
public class _hello extends webtest.apps.jsp.Page {
}
