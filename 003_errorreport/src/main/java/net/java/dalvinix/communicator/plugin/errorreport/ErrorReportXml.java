/*
 * Builds an XML document whose root element is "accession", with one child element holding a text
 * node for each add call. save() writes the document, indented, to the path mName + ".tmp".
 * finish() then removes any file already at mName and renames the temporary file onto it. Callers
 * must call add, then save, then finish, because finish only moves whatever save last wrote.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Save information about an error report into an XML file.
 *
 * The document is first written to a temporary file by {@link #save()}, then
 * moved to its final name by {@link #finish()}.
 */
public class ErrorReportXml
{
    private final static Logger sLogger = Logger.getLogger(ErrorReportXml.class);

    private final String mName;
    private final Document mDoc;
    private final Element mRoot;

    /**
     * The name is the final path without the ".tmp" suffix. This throws
     * ParserConfigurationException when no DOM parser can be configured.
     */
    ErrorReportXml(final String name) throws ParserConfigurationException
    {
        final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        mDoc = docBuilder.newDocument();
        mRoot = mDoc.createElement("accession");
        mDoc.appendChild(mRoot);
        mName = name;
    }

    /**
     * The key becomes an element tag name, so it must be a legal XML name, or the DOM call throws.
     * A repeated key adds another sibling element rather than replacing the first one.
     */
    public void add(final String key, final String value)
    {
        final Element e = mDoc.createElement(key);
        final Text t = mDoc.createTextNode(value);
        e.appendChild(t);
        mRoot.appendChild(e);
    }

    public String getTemporaryName()
    {
        return mName + ".tmp";
    }

    /**
     * Any failure, such as an unwritable directory, is logged with a sanitised path and reported
     * as false rather than thrown.
     */
    public boolean save()
    {
        try
        {
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            final Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            final DOMSource source = new DOMSource(mDoc);
            final StreamResult result = new StreamResult(new File(getTemporaryName()));
            transformer.transform(source, result);
            return true;
        }
        catch (Exception e)
        {
            sLogger.error("Failed to save XML report file: "
                    + PrivacyUtils.sanitiseFilePath(getTemporaryName()), e);
            return false;
        }
    }

    public boolean finish()
    {
        // This is the same path that getTemporaryName() returns.
        final File tempFile = new File(mName + ".tmp");
        final File resultFile = new File(mName);
        final String loggableName = PrivacyUtils.sanitiseFilePath(mName);
        // The old file is deleted first because File.renameTo can fail when the target already
        // exists. If the delete fails, the rename is still attempted and its result decides the
        // return value.
        if (resultFile.exists())
        {
            if (resultFile.delete())
            {
                sLogger.info("Deleted existing " + loggableName);
            }
            else
            {
                sLogger.error("Failed to delete: " + loggableName);
            }
        }
        else
        {
            sLogger.debug(loggableName + " doesn't exist");
        }
        final boolean success = tempFile.renameTo(resultFile);
        if (success)
        {
            sLogger.info("Saved report XML: " + loggableName);
        }
        else
        {
            sLogger.error("Failed to save report XML: " + loggableName);
        }
        return success;
    }
}
