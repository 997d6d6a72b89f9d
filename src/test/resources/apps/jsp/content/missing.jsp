<%-- a page whose class is missing --%>
