<%-- compiled by the test compiler --%>
