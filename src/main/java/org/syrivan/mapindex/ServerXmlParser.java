package org.syrivan.mapindex;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Abstract base for server XML replies. The root element's "success", "message" and "type"
 * attributes set the parser state. Subclasses read the child nodes and decide which types they
 * accept.
 */
public abstract class ServerXmlParser implements Serializable, ElementHandler {
    /** Erreur lors du parsing du document XML */
    private String errorMessage = "Unknown Error";
    /** Succès du parsing du document XML */
    private boolean success = false;

    /** Type du document XML */
    private String type;

    private boolean initialized = false;

    public ServerXmlParser() {

    }

    /**
     * Charge et parse le document XML à partir d'un InputStream
     *
     * @param in
     *            InputStream a parser
     */
    public void parse(InputStream in) throws IOException,
            ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Désactive la résolution des entités externes lorsque l'implémentation le permet
        try {
            // If the implementation rejects these features, the exception is swallowed and parsing
            // goes on with its default entity handling.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Fonctionnalités non supportées : analyse par défaut
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document dom = db.parse(in);

        // The parser starts in the failed state. A root element without a "success" attribute of
        // "true" or "1" leaves it failed, and its children are never handled.
        setSuccess(false);
        setErrorMessage("Invalid XML !");
        if (dom == null)
            return;

        Element root = dom.getDocumentElement();
        if (root != null) {
            // Root attributes go through handle() below. A "message" attribute replaces "Invalid
            // XML !" even when success is true.
            forEachAttribute(root, this);

            // Children are handled only when success was parsed true and the subclass accepts the
            // type. A missing "type" reaches isValidType as null.
            if (isSuccess()) {
                if (isValidType(getType())) {
                    NodeList nodes = root.getChildNodes();
                    if (nodes != null)
                        handleChildren(nodes);
                } else {
                    setSuccess(false);
                    setErrorMessage("XML Type is not valid !");
                }
            }
        }
    }

    /**
     * Charge et parse le document XML à partir d'un URL
     *
     * @param url
     *            URL a parser
     */
    public void parseUrl(URL url) {
        // The stream is closed once parsed, or when parsing fails.
        try (InputStream stream = url.openStream()) {
            // Checked exceptions from opening or parsing reach the caller unchanged, even though
            // this method declares none.
            parse(stream);
        } catch (Throwable e) {
            // Relance l'exception sans la déclarer
            throw sneakyThrow(e);
        }
    }

    protected abstract void handleChildren(NodeList nodes);

    /**
     * Teste du type du document XML
     *
     * @param type
     *            String du type du document XML parsé
     *
     * @return Le type est-il valide ou pas
     */
    protected abstract boolean isValidType(String type);

    @Override
    public void handle(Node node, String name, String value) {
        // Attribute names match case-insensitively. Any other attribute is ignored.
        if ("message".equalsIgnoreCase(name))
            setErrorMessage(value);
        else if ("success".equalsIgnoreCase(name)) {
            // A value other than true/false/1/0 counts as failure.
            setSuccess(parseBoolean(value, false));
        } else if ("type".equalsIgnoreCase(name))
            setType(value);
    }

    protected void forEachAttribute(Node node, ElementHandler handler) {
        if (node == null)
            return;
        NamedNodeMap attr = node.getAttributes();
        if (attr == null)
            return;
        for (int i = 0; i < attr.getLength(); i++) {
            Node item = attr.item(i);
            handler.handle(item, item.getNodeName(), item.getNodeValue());
        }
    }

    protected void forEachChild(NodeList nodes, ElementHandler handler) {
        if (nodes == null)
            return;
        // Every child node is passed on, including text and comment nodes. For element nodes the
        // DOM value is null.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            handler.handle(item, item.getNodeName(), item.getNodeValue());
        }
    }

    /**
     * Parse la String en Boolean
     *
     * @param value
     *            String à parser
     *
     * @return Boolean parsé
     */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null)
            return def;
        // Only "true", "1", "false" and "0" are recognised, in any case. Null, "yes" or "" return
        // def.
        if ("true".equalsIgnoreCase(value))
            return true;
        else if ("1".equalsIgnoreCase(value))
            return true;
        else if ("false".equalsIgnoreCase(value))
            return false;
        else if ("0".equalsIgnoreCase(value))
            return false;
        return def;
    }

    /**
     * Parse la String en Integer
     *
     * @param value
     *            String à parser
     *
     * @return Integer parsé
     */
    public static int parseInt(String value, int def) {
        try {
            // Null, "12.5" or values past int range throw and fall back to def. Each failure is
            // logged and reported.
            return Integer.parseInt(value);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("ServerXML", "parseInt(" + value + ") failed : " + e.getMessage());
            return def;
        }
    }

    /**
     * Parse la String en Double
     *
     * @param value
     *            String à parser
     *
     * @return Double parsé
     */
    public double parseDouble(String value, double def) {
        try {
            // A null value throws NullPointerException, which is also caught here and turns into
            // def.
            return Double.parseDouble(value);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("ServerXML", "parseDouble(" + value + ") failed : " + e.getMessage());
            return def;
        }
    }

    /**
     * Retourne le message d'erreur en cas d'échec du chargement de la liste
     *
     * @return String du message d'erreur
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Défini l'erreur intervenue en cas d'échec du chargement de la liste
     *
     * @param errorMessage
     *            String du message d'erreur
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Retourne le succès de l'opération
     *
     * @return Le succès de l'opération
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Permet de définir si l'opération à réussie ou échouée
     *
     * @param success
     *            L'opération a t'elle réussie
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Obtenir le type du document XML
     *
     * @return Type du document XML
     */
    public String getType() {
        return type;
    }

    /**
     * Définir le type du document XML
     *
     *            Type du document XML
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * The cast to T is erased, so the original Throwable is rethrown unchanged. The return type
     * exists only so callers can write "throw sneakyThrow(e)". It never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
