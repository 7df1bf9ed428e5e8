package com.velsavia.util;

import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.multisliceimage.InfoNotFoundException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An ArrayList of InfoItem objects, each holding a named piece of information.
 */
public class InfoList extends ArrayList<InfoItem> {
	/**
	 * Creates a new, empty, InfoList.
	 */
	public InfoList() {
		// Starts with no reserved capacity; the backing array grows on the first add.
		super(0);
	}

	/**
	 * Creates a new InfoList from the given text input stream.
	 * <p>
	 * The InfoList items are read until a zero byte or EOF is reached.
	 * Lines that cannot be turned into an InfoItem are left out.
	 *
	 * @param dis the DataInputStream to read from.
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	public InfoList(DataInputStream dis)
			throws IOException {
		super();

		// Holds the text of the item being read. It is reset after every newline, so a rejected
		// line does not leak into the next one.
		StringBuilder sb = new StringBuilder();
		// Reads one byte at a time so reading stops exactly at the zero terminator. The stream is
		// left just past the list, with nothing beyond it consumed.
		byte[] buf = new byte[1]; // one byte at a time
		try {
			dis.readFully(buf);  // read first byte
			// A zero byte ends the list, matching the terminator written by getByteArray.
			while (buf[0] != 0) {
				// The byte is masked to 0-255, so each char holds one raw byte and none falls in
				// the half-width and full-width block. The bytes of an item are decoded as UTF-8
				// when the item ends.
				char c = (char) (buf[0] & 0xFF);

				// write puts a newline before each item, so the first newline of written data
				// arrives with an empty builder. That empty text still goes to InfoItem, and a
				// rejection just adds nothing.
				if (c == '\n') {          // end of InfoItem
					try {
						this.add(new InfoItem(new String(new String(sb).getBytes("ISO-8859-1"), "UTF-8")));  // try to construct the InfoItem
					} catch (InfoListException ile) { // if it fails, leave it out
					}
					sb.setLength(0);  // start a new string buffer
				} else if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
					// characters in the half-width and full-width forms block are dropped
					sb.append(c);
				}
				// If the stream ends before a zero byte, EOFException leaves the loop through the
				// empty catch below, so a missing terminator is not an error.
				dis.readFully(buf);  // read next character
			}
		} catch (EOFException eof) {
		}
		// Written data puts the newline before each item, not after it, so the last item always
		// ends here rather than at a newline.
		if (sb.length() > 0) {       // there's a trailing InfoItem with no terminating new line
			try {
				this.add(new InfoItem(new String(new String(sb).getBytes("ISO-8859-1"), "UTF-8")));  // try to construct the InfoItem
			} catch (InfoListException ile) { // if it fails, leave it out
			}
		}
	}

	/**
	 * Writes the InfoList to a BufferedOutputStream as a sequence of characters.
	 * <p>
	 * Each InfoItem is written as a newline followed by the item's text,
	 * whilst the InfoList is terminated with a zero byte.
	 *
	 * @param bos the BufferedOutputStream to write to.
	 * @return the number of bytes written to the stream.
	 * @throws IOException if an I/O error occurs.
	 */
	public int write(BufferedOutputStream bos) throws IOException {
		// The count covers every byte: one newline per item, the UTF-8 text, and the final zero.
		// For items of 1 and 2 bytes it is 1+1+1+2+1 = 6.
		byte[] buf = this.getByteArray();
		bos.write(buf);
		return buf.length;
	}

	/**
	 * Writes the InfoList to a RandomAccessFile as a sequence of characters.
	 * <p>
	 * Each InfoItem is written as a newline followed by the item's text,
	 * whilst the set of InfoItem objects is terminated with a zero byte.
	 *
	 * @param raf RandomAccessFile to write to
	 * @return number of bytes written
	 * @throws IOException if an I/O error occurs.
	 */
	public int write(RandomAccessFile raf) throws IOException {
		byte[] buf = this.getByteArray();
		raf.write(this.getByteArray());
		return buf.length;
	}

	/**
	 * Gets some information.
	 *
	 * @param name the name of the information required.
	 * @return the information with the given name (as a String).
	 * @throws InfoNotFoundException if the information was not found.
	 */
	public String getInfo(String name)
			throws InfoNotFoundException {
		// A null name is reported as not found instead of failing on equals.
		if (name == null)
			throw new InfoNotFoundException("invalid name <null>");

		// The first item with a matching name wins. append and the parsing constructors can leave
		// several items with the same name.
		for (InfoItem inf : this) {
			if (inf.name.equals(name))
				return inf.value;
		}

		throw new InfoNotFoundException(name + " not found");
	}

	/**
	 * Puts some information into the ArrayList.
	 * <p>
	 * The information may be obtained via the <code>getInfo</code> methods.
	 *
	 * @param name  the name of the information to store.
	 * @param value the value of the information to store.
	 */
	public void putInfo(String name, String value) {
		// A null name or value stores nothing and leaves any existing item alone.
		if (name != null &&
				value != null) {
			// removeInfo deletes only the first match. Because putInfo always removes before
			// adding, names set through putInfo stay single.
			removeInfo(name);  // get rid of any old info with that name
			// The replacement goes to the end of the list, so updating a value moves the item
			// last.
			this.add(new InfoItem(name, value));
		}
	}

	/**
	 * Puts some information into the ArrayList.
	 * <p>
	 * The information may be obtained via the <code>getInfo</code> methods.
	 *
	 * @param name  the name of the information to store.
	 * @param value the value of the information to store.
	 */
	public void putInfo(String name, int value) {
		putInfo(name, Integer.toString(value));
	}

	/**
	 * Puts some information into the ArrayList.
	 * <p>
	 * The information may be obtained via the <code>getInfo</code> methods.
	 *
	 * @param name  the name of the information to store.
	 * @param value the value of the information to store.
	 */
	public void putInfo(String name, long value) {
		putInfo(name, Long.toString(value));
	}

	/**
	 * Puts some information into the ArrayList.
	 * <p>
	 * The information may be obtained via the <code>getInfo</code> methods.
	 *
	 * @param name  the name of the information to store.
	 * @param value the value of the information to store.
	 */
	public void putInfo(String name, float value) {
		putInfo(name, Float.toString(value));
	}

	/**
	 * Puts some information into the ArrayList.
	 * <p>
	 * The information may be obtained via the <code>getInfo</code> methods.
	 *
	 * @param name  the name of the information to store.
	 * @param value the value of the information to store.
	 */
	public void putInfo(String name, double value) {
		putInfo(name, Double.toString(value));
	}

	/**
	 * Puts some information into the ArrayList.
	 * <p>
	 * The information may be obtained via the <code>getInfo</code> methods.
	 *
	 * @param name  the name of the information to store.
	 * @param value the value of the information to store.
	 */
	public void putInfo(String name, Date value) {
		// Unlike the String overload, a null Date throws NullPointerException here rather than
		// being ignored.
		putInfo(name, value.toString());
	}

	/**
	 * Removes some information from the ArrayList.
	 *
	 * @param name The name of the info item to be removed.
	 */
	public synchronized void removeInfo(String name) {
		if (name != null) {
			for (int i = 0; i < this.size(); i++) {
				// Only the first matching item is removed. The break also stops the index from
				// skipping an element after remove shifts the rest down.
				if (( this.get(i)).name.equals(name)) {
					this.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Returns the ArrayList contents in the form of an array of bytes.
	 * <p>
	 * Each InfoItem is written as a newline followed by the item's text
	 * encoded as UTF-8, whilst the set of InfoItem objects are terminated with a zero byte.
	 *
	 * @return the ArrayList contents in the form of an array of bytes.
	 */
	private byte[] getByteArray() {
		// encode our InfoItems as bytes
		int nBytes = 0;
		// work out number of bytes required
		for (final InfoItem item : this) {
			// Size pass. Each item costs one newline byte plus its encoded length.
			nBytes += 1; // newline
			byte[] b;
			try {
				b = item.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 support is required of every Java platform, so this default-charset branch
				// is not expected to run.
				b = item.toString().getBytes();
			}
			nBytes += b.length; // string
		}
		// An empty list still encodes to the single byte 0.
		nBytes += 1; // terminal zero value

		// create a buffer
		byte[] buf = new byte[nBytes];

		// fill it up
		int index = 0;
		// Fill pass. It must encode each item exactly as the size pass did, or index runs past
		// nBytes.
		for (final InfoItem item : this) {
			buf[index] = (byte) '\n';
			index++;
			byte[] b;
			try {
				b = item.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				b = item.toString().getBytes();
			}
			for (int i = 0; i < b.length; i++) {
				buf[index] = b[i];
				index++;
			}
		}
		// Here index is nBytes - 1, the last free slot.
		buf[index] = (byte) 0; // final zero value

		return buf;
	}


	/**
	 * Appends the items of another InfoList to the end of this one.
	 *
	 * @param list The InfoList to append to this one.
	 */
	public void append(InfoList list) {
		if (list != null) {
			for (final InfoItem item : list) {
				// Items are shared by reference, not copied. Names already present are not
				// replaced, so getInfo keeps returning this list's earlier item.
				this.add(item);
			}
		}
	}

	/**
	 * Anonymise some of the information in this InfoList.
	 * <p>
	 * A null String argument leaves the corresponding information unchanged.
	 *
	 * @param patientName        the replacement patient name.
	 * @param patientId          the replacement patient ID.
	 * @param patientBirthday    the replacement patient birth date.
	 * @param sex                if true, anonymise the patient's sex (which some might consider personal data).
	 * @param address            the replacement patient address.
	 * @param insurancePlan      the replacement insurance plan.
	 * @param accessionNumber    the replacement accession number.
	 * @param extendedTags       if true, additional identifying tags are anonymised.
	 * @param physician          the replacement name for physicians and other persons.
	 * @param physicianAddr      the replacement physician address.
	 * @param institutionName    the replacement institution name.
	 * @param institutionAddress the replacement institution address.
	 * @param departmentName     the replacement department name.
	 * @param stationName        the replacement station name.
	 * @param phoneNumber        the replacement phone number.
	 * @param doPrivateTags      if true, private tags are given the replacement phone number as value.
	 */
	public void anonymise(String patientName,
			String patientId,
			Date patientBirthday,
			boolean sex,
			String address,
			String insurancePlan,
			String accessionNumber,
			boolean extendedTags,
			String physician,
			String physicianAddr,
			String institutionName,
			String institutionAddress,
			String departmentName,
			String stationName,
			String phoneNumber,
			boolean doPrivateTags) {
		// collect a list of modified info items
		List<String> modifiedList = new LinkedList<String>();

		// anonymise the names of tags that we consider to be identifying tags
		for (InfoItem item : this) {
			// deal with patient related info
			String name = item.getName().toUpperCase();
			// Captured before any rule runs, so the change check below compares against the value
			// as it was on entry. Names are upper-cased above, so every match is a
			// case-insensitive substring test.
			String oldVal = item.getValue();
			// The rules are not exclusive. They run in this order, and a later matching rule
			// overwrites the value set by an earlier one.
			if (patientName != null &&
					( ( name.indexOf("PATIENT") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
							( name.indexOf("PATIENT") >= 0 &&
									name.indexOf("MAIDEN") >= 0 ) ||
							( name.indexOf("RESPONSIBLE") >= 0 &&
									name.indexOf("PERSON") >= 0 ) )) {
				item.setValue(patientName);
			}
			if (patientId != null &&
					name.indexOf("PATIENT") >= 0 &&
					name.indexOf("ID") >= 0) {
				item.setValue(patientId);
			}
			if (patientBirthday != null) {
				if (name.indexOf("BIRTH") >= 0 &&
						name.indexOf("DATE") >= 0) {
					item.setValue(DicomDateTime.formatDate(patientBirthday));
				}
				if (name.indexOf("BIRTH") >= 0 &&
						name.indexOf("TIME") >= 0) {
					item.setValue(DicomDateTime.formatTime(patientBirthday));
				}
				// Age is cleared only when a replacement birthday is supplied.
				if (name.indexOf("PATIENT AGE") >= 0) {
					item.setValue("0");
				}
			}
			// "PAT" rather than "PATIENT", so shortened forms of the name also match.
			if (sex &&
					( ( name.indexOf("PAT") >= 0 &&
							name.indexOf("SEX") >= 0 ) )) {
				item.setValue(PatientSex.OTHER.toString());
			}
			if (address != null &&
					name.indexOf("PATIENT") >= 0 &&
					name.indexOf("ADDR") >= 0) {
				item.setValue(address);
			}
			if (insurancePlan != null &&
					name.indexOf("INSURANCE") >= 0 &&
					name.indexOf("PLAN") >= 0) {
				item.setValue(insurancePlan);
			}
			if (accessionNumber != null &&
					name.indexOf("ACCESSION") >= 0) {
				item.setValue(accessionNumber);
			}
			if (extendedTags) {
				if ((name.indexOf("MILITARY") >= 0 &&
						name.indexOf("RANK") >= 0) ||
						( name.indexOf("BRANCH") >= 0 &&
								name.indexOf("SERVICE") >= 0 ) ||
						( name.indexOf("MEDICAL") >= 0 &&
								name.indexOf("RECORD") >= 0 ) ||
						( name.indexOf("MEDICAL") >= 0 &&
								name.indexOf("ALERTS") >= 0 ) ||
						name.indexOf("ALLERGIES") >= 0 ||
						name.indexOf("ETHNIC") >= 0 ||
						name.indexOf("OCCUPATION") >= 0 ||
						( name.indexOf("ADDITIONAL") >= 0 &&
								name.indexOf("HISTORY") >= 0 ) ||
						( name.indexOf("INSURANCE") >= 0 &&
								name.indexOf("PLAN") >= 0 ) ||
						( name.indexOf("RELIGIOUS") >= 0 &&
								name.indexOf("PREFERENCE") >= 0 ) ||
						( name.indexOf("RESPONSIBLE") >= 0 &&
								name.indexOf("ORGANIZATION") >= 0 ) ||
						( name.indexOf("ADDITIONAL") >= 0 &&
								name.indexOf("HISTORY") >= 0 ) ||
						name.indexOf("COMMENTS") >= 0) {
					item.setValue("Anonymised");
				}
				if (name.indexOf("PREGNANCY") >= 0 &&
						name.indexOf("STATUS") >= 0) {
					item.setValue("4");  // value 4 means "unknown"
				}
				if (name.indexOf("MENSTRUAL") >= 0 &&
						name.indexOf("DATE") >= 0) {
					// Menstrual dates get the shared anonymous date, not the supplied birthday.
					item.setValue(DicomDateTime.formatDate(PatientRecord.anonymousDate));
				}
			}
			if (physician != null &&
					( ( name.indexOf("REFERRING") >= 0 &&
							name.indexOf("PHYSICIAN") >= 0 ) ||
					( name.indexOf("PHYSICIAN") >= 0 &&
							name.indexOf("RECORD") >= 0 ) ||
					( name.indexOf("ATTENDING") >= 0 &&
							name.indexOf("PHYSICIAN") >= 0 ) ||
					( name.indexOf("PHYSICIAN") >= 0 &&
							name.indexOf("READING") >= 0 ) ||
					( name.indexOf("OPERATOR") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
					( name.indexOf("REQUESTING") >= 0 &&
							name.indexOf("PHYSICIAN") >= 0 ) ||
					( name.indexOf("PERFORMING") >= 0 &&
							name.indexOf("PHYSICIAN") >= 0 ) ||
					( name.indexOf("RECIPIENT") >= 0 &&
							name.indexOf("RESULTS") >= 0 ) ||
					( name.indexOf("RECIPIENT") >= 0 &&
							name.indexOf("RESULTS") >= 0 ) ||
					( name.indexOf("ENTERED") >= 0 &&
							name.indexOf("BY") >= 0 ) ||
					( name.indexOf("HUMAN") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
					( name.indexOf("OBSERVER") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
					( name.indexOf("PERSON") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
					( name.indexOf("CREATOR") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
					( name.indexOf("SELECTOR") >= 0 &&
							name.indexOf("VALUE") >= 0 ) ||
					( name.indexOf("ROI") >= 0 &&
							name.indexOf("INTERPRETER") >= 0 ) ||
					( name.indexOf("REVIEWER") >= 0 &&
							name.indexOf("NAME") >= 0 ) ||
					( name.indexOf("INTERPRET") >= 0 &&
							name.indexOf("RECORDER") >= 0 ) ||
					( name.indexOf("INTERPRET") >= 0 &&
							name.indexOf("TRANSCRIBER") >= 0 ) ||
					( name.indexOf("INTERPRET") >= 0 &&
							name.indexOf("AUTHOR") >= 0 ) ||
					( name.indexOf("PHYSICIAN") >= 0 &&
							name.indexOf("APPROVING") >= 0 ) ||
					( name.indexOf("DISTRIBUTION") >= 0 &&
							name.indexOf("NAME") >= 0 ) )
					) {
				item.setValue(physician);
			}
			if (physicianAddr != null &&
					name.indexOf("PHYSICIAN") >= 0 &&
					name.indexOf("ADDR") >= 0) {
				item.setValue(physicianAddr);
			}
			if (institutionName != null &&
					name.indexOf("INSTITUTION") >= 0 &&
					name.indexOf("NAME") >= 0) {
				item.setValue(institutionName);
			}
			if (institutionAddress != null &&
					name.indexOf("INSTITUTION") >= 0 &&
					name.indexOf("ADDR") >= 0) {
				item.setValue(institutionAddress);
			}
			if (departmentName != null &&
					name.indexOf("DEPARTMENT") >= 0 &&
					name.indexOf("NAME") >= 0) {
				item.setValue(departmentName);
			}
			if (stationName != null &&
					name.indexOf("STATION") >= 0 &&
					name.indexOf("NAME") >= 0) {
				item.setValue(stationName);
			}
			if (phoneNumber != null &&
					name.indexOf("TEL") >= 0 &&
					name.indexOf("NUMBER") >= 0) {
				item.setValue(phoneNumber);
			}
			// The upper-cased name is parsed as a DICOM tag. Names that are not tags throw
			// InstantiationException and are left unchanged.
			if (doPrivateTags) {
				try {
					if (DicomTag.parse(name).isPrivate())
						item.setValue(phoneNumber);
				} catch (InstantiationException ie) {

				}
			}
			// An item whose rule wrote back its existing value is not recorded as modified.
			if (!oldVal.equals(item.getValue()))  // we've modified this item
				modifiedList.add(item.getName());  // add its name to the list
		} // for each info item

		// The summary is written only after the loop. Adding to this list while the for-each
		// iterates would throw ConcurrentModificationException.
		if (modifiedList.size() > 0) { // we modified some items
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < modifiedList.size(); i++) {
				sb.append(modifiedList.get(i));
				if (i < ( modifiedList.size() - 1 ))
					sb.append(";");
			}
			// Original-case names are joined with ';', e.g. "Patient Name;Patient ID". putInfo
			// replaces any earlier summary item.
			this.putInfo("Anonymised_Info_Items", sb.toString());
		}

	} // anonymise()

	/**
	 * A Newline character
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * A HTML Newline.
	 */
	private static final String HTML_BREAK = "<BR>";

	/**
	 * Marks the start of the list's contents rendered in HTML.
	 */
	private static final String LIST_START_COMMENT = "<!-- Start of InfoList -->";

	/**
	 * Marks the end of the list's contents rendered in HTML.
	 */
	private static final String LIST_END_COMMENT = "<!-- End of InfoList -->";

	/**
	 * Double spacing.
	 */
	private static final String HTML_DOUBLE_SPACE = "&#032 &#032";

	/**
	 * HTML representation of &lt.
	 */
	private static final String HTML_LT = "&lt;";

	/**
	 * HTML representation of &gt.
	 */
	private static final String HTML_GT = "&gt;";

	/**
	 * Returns the contents of the InfoList as a String.
	 *
	 * @return the contents of the InfoList as a String.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (InfoItem inf : this) {
			// Every item, including the last, is followed by a line separator.
			sb.append(inf.toString()).append(NEW_LINE);
		}
		return sb.toString();
	}

	/**
	 * Returns a representation of the contents of the InfoList as HTML.
	 * The HTML begins with &lt;!-- Start of InfoList --&gt; and ends with &lt;!-- End of InfoList --&gt;.
	 * Each item of the InfoList appears on a separate line, preceded by a double space
	 * and followed by a &lt;BR&gt; break. The delimiters allow the InfoList to be
	 * embedded in, and recovered from, an HTML document.
	 *
	 * @return a representation of the contents of the InfoList as HTML format.
	 */
	public String toHTML() {
		StringBuilder sb = new StringBuilder(100);

		sb.append(LIST_START_COMMENT);

		for (InfoItem inf : this) {   // for each info item
			// create a String builder which we can examine char by char
			StringBuilder sb1 = new StringBuilder(inf.toString());

			// substitute &gt and &lt for < and >
			for (int i = 0; i < sb1.length(); i++) {
				// The character at i is swapped for a 4-character entity. Afterwards charAt(i) is
				// '&', and the loop steps over the entity's remaining letters, which contain no
				// '<' or '>'. Example: "a<b" gives "a&lt;b".
				if (sb1.charAt(i) == '<') {
					sb1.deleteCharAt(i); // get rid of this character
					sb1.insert(i, HTML_LT);
				}
				if (sb1.charAt(i) == '>') {
					sb1.deleteCharAt(i); // get rid of this character
					sb1.insert(i, HTML_GT);
				}
			}

			// This layout (double space, text, break) is what the String constructor scans for.
			sb.append(HTML_DOUBLE_SPACE + sb1.toString() + HTML_BREAK + NEW_LINE);
		} // for each info item

		sb.append(LIST_END_COMMENT);
		return sb.toString();
	} // toHTML()

	/**
	 * Constructor from String produced by toHTML().
	 *
	 * @param html an String as produced by toHTML().
	 * @throws InfoListException if the InfoList could not be constructed.
	 */
	public InfoList(String html)
			throws InfoListException {

		// look for start tag <!-- Start of InfoList -->"
		int startIndex = html.indexOf(LIST_START_COMMENT);

		// A null html fails on indexOf with NullPointerException before this check.
		if (startIndex < 0)  // no start comment
			throw new InfoListException("list delimiter \"" + LIST_START_COMMENT + "\" not found");

		// Parsing begins after the first start marker. Any text before it is ignored.
		int currentIndex = startIndex + LIST_START_COMMENT.length(); // skip past start delimiter

		// try to find next double space; also check for end HTML break
		// while both exist, process the passage as InfoItem text
		while ((html.indexOf(HTML_DOUBLE_SPACE, currentIndex) > 0 &&
				html.indexOf(HTML_BREAK, currentIndex) > 0)) {
			// extract InfoItem text
			int infoItemStart = html.indexOf(HTML_DOUBLE_SPACE, currentIndex) + HTML_DOUBLE_SPACE.length();
			// The item text runs from just after the double space to the next break.
			int infoItemEnd = html.indexOf(HTML_BREAK, infoItemStart);
			// read in the info item text
			StringBuffer sb = new StringBuffer(html.substring(infoItemStart, infoItemEnd));

			// replace any &lt; or &gt sequences
			for (int i = 0; i < sb.length() - HTML_LT.length() + 1; i++) {
				if (sb.substring(i, i + HTML_LT.length()).equals(HTML_LT)) {
					sb.delete(i, i + HTML_LT.length());
					sb.insert(i, '<');
				} else if (sb.substring(i, i + HTML_GT.length()).equals(HTML_GT)) {
					sb.delete(i, i + HTML_GT.length());
					sb.insert(i, '>');
				}
			}

			// create the InfoItem
			this.add(new InfoItem(new String(sb)));
			// look for the next break, starting where this one finished
			currentIndex = infoItemEnd + HTML_BREAK.length();
		}

		// end tag not required
	}


	/**
	 * Sorts out the info items that are in common between InfoLists.
	 * <p>
	 * Each item of <code>lists[index]</code> that has the same name and value as an item in
	 * <code>list</code> is removed from <code>lists[index]</code>. Where an item of <code>list</code>
	 * has the same name but a different value, it is removed from <code>list</code> and appended
	 * to every other non-null list in <code>lists</code> except <code>lists[index]</code>.
	 *
	 * @param list  the InfoList to compare against.
	 * @param lists an array of InfoLists.
	 * @param index the index of the list of interest in <code>lists</code>.
	 */
	public static void sortInfo(InfoList list, InfoList[] lists, int index) {
		// for each info item in the list of interest
		for (final Iterator<InfoItem> itemIterator = lists[index].iterator(); itemIterator.hasNext(); ) {
			// Items are removed through the iterator, so lists[index] can shrink during the loop.
			// lists[index] must be non-null.
			InfoItem infoItem = itemIterator.next();
			// see if it's present in the other list
			for (Iterator<InfoItem> listIterator = list.iterator(); listIterator.hasNext(); ) {
				InfoItem listInfo = listIterator.next();
				// Only the first same-name item in list is considered, because both branches
				// break.
				if (infoItem.nameEquals(listInfo)) { // we've found an info item with the same name
					if (infoItem.valueEquals(listInfo)) {  // name and value matches too
						itemIterator.remove(); // remove the item from the list of interest
						break;  // exit from list loop to item loop
					} else {  // they don't match
						// The same InfoItem object is shared by every receiving list. list must
						// not be one of those receivers, or adding to it during this iteration
						// breaks the later listIterator.remove.
						for (int listNo = 0; listNo < lists.length; listNo++) {
							if (listNo != index &&
									lists[listNo] != null)
								lists[listNo].add(listInfo);  // append the item at the end of each other list.
						}
						// remove the item from the compared list
						listIterator.remove();
						break;
					}
				}
			} // for each item in other list
		} // for each info item from the list of interest
		return;
	} // sortInfo()

	/**
	 * Returns the info items that are in common between two or more InfoLists.
	 *
	 * @param lists an array of InfoLists.
	 * @return an InfoList comprising those items where an item with the same name and value occurs in all of the lists.
	 */
	public static InfoList getCommonInfo(InfoList[] lists) {
		// create the return object
		InfoList returnInfoList = new InfoList();
		if (lists == null) {
			return returnInfoList;  // return empty list
		}
		if (lists.length <= 0) {
			return returnInfoList;  // return empty list
		}

		// The output follows the order of the first list. Every entry of lists must be non-null. A
		// one-element array returns all of lists[0].
		InfoList firstList = lists[0];
		// for each item in the first list
		for (InfoItem infoItem : firstList) {
			boolean thisItemIsCommon = true;
			String firstName = infoItem.getName();
			String firstValue = infoItem.getValue();
			for (int listIndex = 1; listIndex < lists.length; listIndex++) {
				InfoList testList = lists[listIndex];
				boolean matchingNameFound = false;
				// for each item in the test list
				for (InfoItem testItem : testList) {
					String testName = testItem.getName();
					// Only the first item with this name in each test list is compared. A later
					// duplicate with a matching value is not looked at.
					if (testName.equals(firstName)) {
						matchingNameFound = true;
						String testValue = testItem.getValue();
						if (!testValue.equals(firstValue)) {
							thisItemIsCommon = false;
						}
						break; // exit loop over test list
					}
				} // for each item in the test list
				if (!matchingNameFound) {
					// there was no item in the test list with the same name, so it can't be common
					thisItemIsCommon = false;
				}
			} // for each test list
			// The added item is the first list's own object, not a copy.
			if (thisItemIsCommon) {
				// we found an item that is common to all lists so add it to the output list
				returnInfoList.add(infoItem);
			}
		}  // for each item in the first list

		return returnInfoList;
	} // getCommonInfo()


	@Override
	public InfoList clone() {
		// super.clone copies the element array, so clearing the clone leaves this list untouched.
		// Re-adding item clones means no InfoItem is shared with the original.
		InfoList clone = (InfoList) super.clone();
		clone.clear();
		for (final InfoItem item : this) {
			clone.add(item.clone());
		}

		return clone;
	}

} // InfoList class
