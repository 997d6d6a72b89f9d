package webtest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

import com.ibm.pvc.internal.webcontainer.parser.WebXmlParser;

/** The JSP class naming (DESIGN.md 5) as web.xml gives it to jsp-file servlets. */
public class JspNamingTest {
    @Test
    public void jspFileServletsGetThePageClassOfTheConvention() throws Exception {
        String[][] cases = {
            {"/x.jsp", "_ibmjsp._x"},
            {"/a/b-c/x.jsp", "_ibmjsp.a.b_c._x"},
            {"/2-pages/x.y.jsp", "_ibmjsp._2_pages._x_y"},
        };
        StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">");
        for (int i = 0; i < cases.length; i++)
            xml.append("<servlet><servlet-name>s" + i + "</servlet-name><jsp-file>" + cases[i][0] + "</jsp-file></servlet>"
                    + "<servlet-mapping><servlet-name>s" + i + "</servlet-name><url-pattern>/s" + i + "</url-pattern></servlet-mapping>");
        WebXmlParser parser = new WebXmlParser(SAXParserFactory.newInstance());
        parser.parseWebXml(new ByteArrayInputStream((xml + "</web-app>").getBytes(StandardCharsets.UTF_8)));
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][1], parser.getWebAppConfig().getServletInfo("s" + i).getClassName());
            assertEquals(cases[i][0], parser.getWebAppConfig().getServletInfo("s" + i).getFileName());
        }
    }
}
