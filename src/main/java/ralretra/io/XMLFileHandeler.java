package ralretra.io;

import ralretra.exception.XMLFileException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads and writes the "web" path inside the XML project (.dsj) file, whose layout is a <dScript>
 * root holding one <web> element.
 */
public class XMLFileHandeler {

    private final String xml_dir;

    /**
     * Initializes an XMLHandler for a given xml file.
     *
     * @param dir Location of xml file.
     */
    public XMLFileHandeler(String dir)
    {
        this.xml_dir = dir;
    }

    /**
     * Reads web data from xml file.
     *
     * @return Web directory string, empty if no web folder uploaded.
     * @throws XMLFileException
     */
    public String getWebDirectoryFromXML() throws XMLFileException
    {
        try {
            if (!FileUtils.doesFileExist(xml_dir)) {
                throw new XMLFileException("No dsj found", xml_dir);
            }
            File xml = new File(xml_dir);
            //read in XML file, rejecting DOCTYPE declarations
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Parsing fails with SAXException on any DOCTYPE declaration, so files carrying one
            // are reported as read errors.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xml);
            //return the web path
            return doc.getElementsByTagName("web").item(0).getTextContent();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            //throw exception
            throw new XMLFileException("Error reading data from dsj");
        }
    }

    /**
     * Create an empty dsj file if none exists yet.
     *
     * @throws XMLFileException Thrown if creating the xml file fails.
     */
    public void createDefaultDSJ() throws XMLFileException
    {

        // Leaves an existing file untouched even when its content differs from the default.
        if (FileUtils.doesFileExist(xml_dir)) {
            //do not over write an xml file
            return;
        }

        try {
            //create the dsj
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();

            //root element addd
            Element rootElement = doc.createElement("dScript");
            doc.appendChild(rootElement);

            //web path add
            Element web = doc.createElement("web");
            // The empty text node is how the file records that no web folder has been uploaded.
            web.appendChild(doc.createTextNode(""));
            rootElement.appendChild(web);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(xml_dir);
            transformer.transform(source, result);

        } catch (ParserConfigurationException | TransformerException ex) {
            throw new XMLFileException("Failed to create project file", xml_dir);
        }

    }

    /**
     * Write information into the dsj file. This will overwrite what is in the
     * file
     *
     * @param data Information to write.
     * @throws XMLFileException Thrown when writing fails.
     */
    public void createDSJWithWebDirectory(String data) throws XMLFileException
    {
        try {
            Document doc;
            StreamResult result;

            // An existing file is edited in place, so any other content it holds is kept and only
            // the first <web> text changes. A file without <web> throws NullPointerException.
            if (FileUtils.doesFileExist(xml_dir)) {
                File xml = new File(xml_dir);
                //read in XML file, rejecting DOCTYPE declarations
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.parse(xml);

                //set the web path
                doc.getElementsByTagName("web").item(0).setTextContent(data);

                //set the result
                result = new StreamResult(xml);

            } else {
                //create the dsj
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                // root elements
                doc = docBuilder.newDocument();

                //root element add
                Element rootElement = doc.createElement("dScript");
                doc.appendChild(rootElement);

                //web path add
                Element web = doc.createElement("web");
                web.appendChild(doc.createTextNode(data));
                rootElement.appendChild(web);

                //result of transform
                result = new StreamResult(xml_dir);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

        } catch (ParserConfigurationException | TransformerException | SAXException | IOException ex) {
            throw new XMLFileException("Failed to create project file", xml_dir);
        }

    }

}
