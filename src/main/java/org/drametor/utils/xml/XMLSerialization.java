/*
 * Converts object graphs to XML and back by reflection over public fields. write builds a DOM tree
 * through addNode, which recurses into arrays and field values and adds newline-and-space text
 * nodes for indentation, then serializes it with a default Transformer. read parses a stream and
 * loads the class named by the root element under the configured package prefix. readNode then
 * fills a new instance field by field from child elements, and readAttribute copies each element's
 * attributes onto the value just built. Both directions share the doc field, which holds the tree
 * of the call in progress.
 */
package org.drametor.utils.xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tool for save/restore any object with public fields to XML.
 * Disadvantages of this process - only int and long primitive fields.
 *
 */

public class XMLSerialization
{
    /**
     * Package prefix, ending in a dot, that read puts before the root element name to form a fully
     * qualified class name.
     */
    protected String classNamePrefix;
    /**
     * Constructor. Must set path to prefix "main" package name.
     */
    public XMLSerialization(String _classNamePrefix)
    {
        // The dot is added here, so a prefix "org.app" and a root element "Config" load the class
        // org.app.Config.
        classNamePrefix=_classNamePrefix+".";
    }

    /**
     * Writes correct tag to output xml stream.
     */
    public void write(Object obj[], String rootTag, OutputStream out) throws Exception
    {
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            DocumentBuilder db=dbf.newDocumentBuilder();
            // Stored in the shared field because addNode creates every element through it, so it
            // must be set before the first addNode call.
            doc=db.newDocument();
            doc.appendChild(addNode("", rootTag, obj));

            TransformerFactory tf=TransformerFactory.newInstance();
            Transformer trans=tf.newTransformer();
            trans.transform(new DOMSource(doc), new StreamResult(out));
    }

    public Object read(String srcFile, String objectTypeName) throws Exception
    {
        try (InputStream in=new BufferedInputStream(new FileInputStream(srcFile)))
        {
            return read(in, objectTypeName);
        }
    }

    public Object read(InputStream in, String objectTypeName) throws Exception
    {
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            // no DTDs or external entities in serialized data
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db=dbf.newDocumentBuilder();

            doc=db.parse(in);

            Node oo=doc.getFirstChild();
            // Only the document's first child is used as the root; its tag name, not
            // objectTypeName, picks the class to instantiate.
            return readNode( Class.forName(classNamePrefix+oo.getNodeName()), oo);
    }

    protected Document doc;

    protected Node addNode(String spaces, String subName, Object child) throws Exception
    {
        // Keeps only the part after the last dot, so a class name "a.b.Item" becomes the tag
        // "Item", while a field name without dots stays as is.
        int pe=subName.lastIndexOf('.');
        if (pe!=-1)
            subName=subName.substring(pe+1);
        Class objclass=child.getClass();
        Element subNode=doc.createElement(subName);
        if (objclass != String.class)
        {
            if (objclass.isArray())
            {
                // Only arrays of objects are handled. Each element of the array handed to write is
                // written under its element's simple class name.
                Object[] content=(Object[])child;
                for(int i=0;i<content.length;i++)
                {
                    // Each child is preceded by a newline and the current indent plus two spaces;
                    // readNode skips these text nodes when reading back.
                    subNode.appendChild(doc.createTextNode("\n"+spaces+"  "));
                    subNode.appendChild(addNode(spaces+"  ", content[i].getClass().getName(),
                         content[i]));
                }
                subNode.appendChild(doc.createTextNode("\n"+spaces));
                return subNode;
            }
            else
            {
                // getFields returns only public fields, including inherited ones, so non-public
                // state is never written.
                Field[] fields=child.getClass().getFields();
                for(int i=0;i<fields.length; i++)
                {
                    if( Modifier.isTransient( fields[i].getModifiers() ) ) continue;

                    subNode.appendChild(doc.createTextNode("\n"+spaces+"  "));

                    Class fc=fields[i].getType();
                    // Only long and int primitives are written; any other primitive field, such as
                    // short or boolean, aborts the whole write with an IOException.
                    if (fc.isPrimitive())
                    {
                        Element el=doc.createElement(fields[i].getName());
                        if (fc==long.class)
                        {
                            el.appendChild(doc.createTextNode(""+fields[i].getLong(child)));
                        }
                        else if (fc==int.class)
                        {
                            el.appendChild(doc.createTextNode(""+fields[i].getInt(child)));
                        }
                        else
                            throw new IOException("Unknown primitive type : "+fc.getName());
                        subNode.appendChild(el);
                    }
                    else
                    {
                        Object content=fields[i].get(child);
                        // For an array field, one element named after the field is written per
                        // entry, with no wrapper element; readNode appends one entry per such
                        // element.
                        if (fc.isArray())
                        {
                            // Each entry is one element named by the field; a null array writes none.
                            Object[] entries=content==null ? new Object[0] : (Object[])content;
                            for(int j=0;j<entries.length;j++)
                                subNode.appendChild(addNode(spaces+"  ", fields[i].getName(), entries[j]));
                        }
                        else if (content!=null)
                        {
                            subNode.appendChild(addNode(spaces+"  ", fields[i].getName(), content));
                        }
                        else
                        {
                            // A null non-array field still leaves an empty element, which reads
                            // back as null for a String field and as a new empty instance for
                            // other types.
                            subNode.appendChild(doc.createElement(fields[i].getName()));
                        }
                    }
                }
                subNode.appendChild(doc.createTextNode("\n"+spaces));
             return subNode;
            }
        }
        else
        {
            subNode.appendChild(doc.createTextNode((String)child));
            return subNode;
        }
    }

    /**
     * Builds a value of the given class from an element. A String comes from the element's trimmed
     * text; any other class is instantiated through its no-argument constructor, and each child
     * element is matched to the public field of the same name.
     */
    protected Object readNode(Class child, Node from) throws Exception
    {
        if (child==String.class)
        {
            return readNodeValue(from);
        }

        Object obj=child.newInstance();

        NodeList nl=from.getChildNodes();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node oo=nl.item(i);
            // Indentation whitespace and comments are skipped; every other child node must name a
            // public field of the class.
            if (oo.getNodeType()==Node.TEXT_NODE || oo.getNodeType()==Node.COMMENT_NODE)
                continue;

            Field f=child.getField(oo.getNodeName());
            if (f==null)
                throw new IOException("Field "+oo.getNodeName()+" not found");

            Class fc=f.getType();
            Object fo=null;
            if (fc.isPrimitive())
            {
                String readvalue=readNodeValue(oo);
                // An empty element yields null here and leaves the field at its default of 0.
                if (readvalue!=null)
                {
                    if (fc==int.class)
                        f.setInt(obj, Integer.parseInt(readvalue));
                    else if (fc==long.class)
                        f.setLong(obj, Long.parseLong(readvalue));
                    else
                        throw new IOException("Error assign primitive class "+fc.getName());
                }
            }
            else if (fc.isArray())
            {
                // Each element of an array field appends one entry of the field's component type,
                // copying the old array into one a slot longer.
                fo=readNode(fc.getComponentType(), oo);

                // Reading three <items> elements grows the array to length 1, then 2, then 3, so
                // the entries keep document order.
                Object oa=f.get(obj);

                int oalen= oa==null?0:Array.getLength(oa);
                Object ona=Array.newInstance(fc.getComponentType(),oalen+1);
                for(int ia=0; ia<oalen; ia++)
                {
                    Object coo=Array.get(oa, ia);
                    Array.set(ona, ia, coo);
                }
                Array.set(ona, oalen, fo);
                f.set(obj, ona);
            }
            else
            {
                fo=readNode(f.getType(), oo);
                f.set(obj, fo);
            }
            // Attributes are applied to the value just read and override fields of the same name;
            // for primitive fields fo stays null, so their attributes are ignored.
            if (fo!=null)
                readAttribute(fo, oo);
        }

        return obj;
    }

    /**
     * Sets one public field per attribute of the element. The attribute name must match a field of
     * type String, short, int or long; otherwise getField throws or an IOException is raised.
     */
    protected void readAttribute(Object obj, Node child) throws Exception
    {
        NamedNodeMap nmm=child.getAttributes();
        Class oClass=obj.getClass();
        for(int i=0; i<nmm.getLength(); i++)
        {
            Node oo=nmm.item(i);
            String atrname=oo.getNodeName();
            String atrval=oo.getNodeValue();
            Field f=oClass.getField(atrname);
            Class fc=f.getType();
            if (fc == String.class)
            {
                f.set(obj, atrval);
            }
            else if (fc.isPrimitive())
            {
                if (atrval!=null)
                {
                    // decode accepts hex and octal prefixes, so "0x10" gives 16 and "010" gives 8,
                    // unlike the parseInt used for element text.
                    if (fc==short.class)
                        f.setShort(obj, Short.decode(atrval).shortValue());
                    else if (fc==int.class)
                        f.setInt(obj, Integer.decode(atrval).intValue());
                    else if (fc==long.class)
                        f.setLong(obj, Long.decode(atrval).longValue());
                    else
                        throw new IOException("Error assign primitive class "+fc.getName());
                }
            }
            else
                throw new IOException("Invalid type of attribute "+atrname);
        }
    }

    /**
     * Returns only the first child's value, trimmed, so "  42\n" gives "42"; an element with no
     * children gives null.
     */
    protected String readNodeValue(Node oo)
    {
        Node child=oo.getFirstChild();
        if (child==null)
            return null;
        String readvalue=child.getNodeValue();
        if (readvalue!=null)
            readvalue=readvalue.trim();
        return readvalue;
    }

}
