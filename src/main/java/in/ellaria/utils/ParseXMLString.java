/*
 * Parses an XML string into a DOM once, in the constructor, and then reads values out of it. The
 * selector decides what the instance can return: 4 prepares a list for getSearchResult, and 6
 * takes the object from HandShake.getInstance() for getHandShake. Any other selector leaves both
 * null, so those getters return null. getValue reads the first element of any tag name. Setup and
 * parse errors are printed rather than thrown and leave m_doc null, which getValue,
 * getSearchResult and getHandShake answer with null.
 */
package in.ellaria.utils;

import in.ellaria.model.HandShake;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParseXMLString {
	/**
	 * m_doc belongs to this instance and holds the document from this instance's parse, or null.
	 */
	Document m_doc;
	/**
	 * Wraps the XML text for the parser; it gets no character stream when xmlext is null.
	 */
	InputSource m_is;

	private HandShake handshake;
	/**
	 * getSearchResult clears and refills this same list on each call, so earlier returned results
	 * change too.
	 */
	private ArrayList<FollowProfile> searchResult;

	public ParseXMLString(String xmlext, int selector) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no DTDs or external entities in the parsed text
		dbf.setExpandEntityReferences(false);
		try {
			// setFeature throws ParserConfigurationException when the parser lacks this feature;
			// the error is printed and parsing goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Stays null if no builder can be made, and then no parse is attempted.
		DocumentBuilder db = null;
		switch (selector) {

		case 4: // search result
			searchResult = new ArrayList<FollowProfile>();
			break;
		case 6: // handshake
			handshake = HandShake.getInstance();
			break;
		}
		try {

			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		m_is = new InputSource();
		if (xmlext != null) {

			m_is.setCharacterStream(new StringReader(xmlext));
		}
		if (db != null) {
			try {

				m_doc = db.parse(m_is);

			} catch (SAXException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/*
	 * for getting the value from the tag
	 */
	public static String getCharacterDataFromElement(Element e) {
		// Only the first child is read. <line>abc</line> gives "abc", but an empty element or one
		// that starts with a child element gives "", not null. Text split over several nodes
		// yields only its first part.
		Node child = e.getFirstChild();
		String sChild = "";
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			sChild = cd.getData();
		}
		return sChild;
	}

	/*
	 * getting the value from the tag sent as the parameter
	 */
	public String getValue(String item) {
		try {
			if (item != null) {

				// Searches the whole document and returns the first match's text. null means no
				// document, a null item or no such tag; an empty string means the tag exists
				// without leading text.
				NodeList n = m_doc.getElementsByTagName(item);
				if (n.getLength() > 0) {
					Element e = (Element) n.item(0);
					return getCharacterDataFromElement(e);
				}
			}
		} catch (NullPointerException e) {
			return null;
		}
		return null;
	}

	/*
	 * for getting the desired results from search result
	 */
	public ArrayList<FollowProfile> getSearchResult()
			throws UnsupportedEncodingException {
		FollowProfile followProfile;
		// Returns null when this instance was not built with selector 4, when parsing failed, or
		// when there is no profile element. The list is cleared before the document check, so an
		// earlier result is emptied even then.
		if (searchResult == null) {
			return null;
		}
		searchResult.clear();
		if (m_doc == null)
			return null;
		NodeList NL = m_doc.getElementsByTagName("profile");
		if (NL.getLength() > 0) {
			// Each profile element becomes one FollowProfile. A missing child tag leaves that
			// field null, and when a tag occurs more than once the first matching descendant is
			// used.
			for (int i = 0; i < NL.getLength(); i++) {
				Element e = (Element) NL.item(i);

				followProfile = new FollowProfile();

				Element username = (Element) e.getElementsByTagName("username")
						.item(0);

				followProfile
						.setUsername((username != null) ? getCharacterDataFromElement(username)
								: null);

				Element name = (Element) e.getElementsByTagName("name").item(0);

				followProfile
						.setName((name != null) ? getCharacterDataFromElement(name)
								: null);

				Element uid = (Element) e.getElementsByTagName("userId").item(0);
				followProfile
						.setUserId((uid != null) ? getCharacterDataFromElement(uid)
								: null);

				Element profilePicture = (Element) e.getElementsByTagName(
						"profilePicture").item(0);

				followProfile
						.setPhotoUrl(profilePicture == null ? null
								: getCharacterDataFromElement(profilePicture));

				Element line = (Element) e.getElementsByTagName("line").item(0);

				followProfile
						.setLine((line != null) ? getCharacterDataFromElement(line)
								: null);

				Element fbfriendE = (Element) e
						.getElementsByTagName("fbfriend").item(0);
				String fbfriend = fbfriendE != null
						? getCharacterDataFromElement(fbfriendE)
						: null;
				// Only the exact text "1" marks a Facebook friend; "true", "0", an empty tag or no
				// tag all give false.
				if (fbfriend != null && fbfriend.equals("1")) {
					followProfile.setFbFriend(true);
				} else {
					followProfile.setFbFriend(false);

				}

				searchResult.add(followProfile);
			}
			return searchResult;
		} else {
			return null;
		}
	}

	/*
	 * filling the hand shake from the xml
	 */
	public HandShake getHandShake() {
		// Returns null unless built with selector 6; it is also null without a parsed document or
		// without a handShake element.
		if (handshake == null)
			return null;
		NodeList NL;
		try {
			NL = m_doc.getElementsByTagName("handShake");
		} catch (NullPointerException e1) {
			return null;
		}
		if (NL.getLength() > 0) {
			// Only the first handShake element is read. Every field is set on each call, so a tag
			// absent from this XML overwrites any earlier value on the HandShake object with null.
			Element e = (Element) NL.item(0);
			Element bucket = (Element) e.getElementsByTagName("bucket").item(0);
			handshake
					.setBucket((bucket != null) ? getCharacterDataFromElement(bucket)
							: null);
			Element privateBucket = (Element) e.getElementsByTagName(
					"private_bucket_download").item(0);
			handshake
					.setPrivateBucket((privateBucket != null) ? getCharacterDataFromElement(privateBucket)
							: null);

			Element privateBucketUpload = (Element) e.getElementsByTagName(
					"private_bucket_upload_name").item(0);

			handshake
					.setPrivateBucketName((privateBucketUpload != null) ? getCharacterDataFromElement(privateBucketUpload)
							: null);
			Element pmKey = (Element) e.getElementsByTagName("pm_secret")
					.item(0);
			handshake
					.setS3PMSecretKey((pmKey != null) ? getCharacterDataFromElement(pmKey)
							: null);

			Element pmAccessKey = (Element) e.getElementsByTagName("pm_key")
					.item(0);

			handshake
					.setS3PMAccessKey((pmAccessKey != null) ? getCharacterDataFromElement(pmAccessKey)
							: null);

			Element deploy = (Element) e.getElementsByTagName("deploy").item(0);

			handshake
					.setDeploy((deploy != null) ? getCharacterDataFromElement(deploy)
							: null);

			Element flash = (Element) e.getElementsByTagName("flash").item(0);

			handshake
					.setFlash((flash != null) ? getCharacterDataFromElement(flash)
							: null);
			Element webPhoto = (Element) e.getElementsByTagName("webPhoto")
					.item(0);

			handshake
					.setWebPhoto((webPhoto != null) ? getCharacterDataFromElement(webPhoto)
							: null);
			Element key = (Element) e.getElementsByTagName("key").item(0);

			handshake
					.setS3AccessKey((key != null) ? getCharacterDataFromElement(key)
							: null);

			Element secret = (Element) e.getElementsByTagName("secret").item(0);
			handshake
					.setS3SecretKey((secret != null) ? getCharacterDataFromElement(secret)
							: null);
			Element bucketName = (Element) e.getElementsByTagName("bucketName")
					.item(0);
			handshake
					.setBucketName((bucketName != null) ? getCharacterDataFromElement(bucketName)
							: null);
			return handshake;
		} else {
			return null;
		}

	}

}
