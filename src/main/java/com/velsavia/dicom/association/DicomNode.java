package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicom.VR;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * A class to store the contact details needed for a DICOM node.
 */
public class DicomNode
{
   /**
    * The preferences node, under the user root, where remote nodes are kept.
    */
   static final String PREFS_NODE_PATH = "/com/velsavia/dicom/network";
   /**
    * The "remoteNodes" key, for where we store remote nodes in preferences as a string.
    */
   private static final String REMOTE_NODES_KEY = "remoteNodes";

   /**
    * The "remoteNode" key, for where we store a single remote node in preferences as a string.
    */
   public static final String REMOTE_NODE_KEY = "remoteNode";

   /**
    * A {@link DicomNode} which refers to the internal server on the local host.
    */
   public static final DicomNode internalNode;

   /**
    * Uses the local host address, and falls back to loopback when the host name cannot be
    * resolved. Port 11112 and the 16-character limit on the AE title are met, so argument errors
    * are not expected. If one did occur with assertions off, internalNode would be null.
    */
   static
   {
      DicomNode n = null;
      try
      {
         n = new DicomNode("INTERNAL_NODE", InetAddress.getLocalHost(), 11112, "XIN_PACS");
      }
      catch (UnknownHostException e)
      {
         try
         {
            n = new DicomNode("INTERNAL_NODE", InetAddress.getLoopbackAddress(), 11112, "XIN_PACS");
         }
         catch (InvalidArgumentException e2)
         {
            assert false: e2.getMessage(); // should never happen
         }
      }
      catch (InvalidArgumentException e)
      {
         assert false: e.getMessage(); // should never happen
      }
      internalNode = n;
   }

   /**
    * The name of the remote DICOM node.
    */
   private final String name;

   /**
    * The IP address or hostname of the remote DICOM node.
    */
   private final InetAddress address;

   /**
    * The port number of the remote DICOM node.
    */
   private final int port;

   /**
    * The AE title of the remote DICOM node.
    */
   private final String aeTitle;


   /**
    * Constructor.
    *
    * @param name    the recognisable name of the node.
    * @param address the IP address or hostname of the remote DICOM node.
    * @param port    the port number of the remote DICOM node.
    * @param aeTitle the AE title of the remote DICOM node.
    * @throws InvalidArgumentException if any of the values are invalid.
    */
   public DicomNode(final String name,
                    final InetAddress address,
                    final int port,
                    final String aeTitle)
           throws InvalidArgumentException
   {

      // Name, port and AE title are checked. The address is stored unchecked.
      if (name == null || name.length() < 1)
         throw new InvalidArgumentException("invalid configuration name");
      this.name = name;

      // Ports must be in 1 to 65535.
      if (port <= 0 || port > 0xFFFF)
         throw new InvalidArgumentException("invalid port number: " + port +
                                               " (range 1 : " + 0xFFFF + ")");
      this.port = port;

      if (aeTitle == null || aeTitle.length() < 1)
         throw new InvalidArgumentException("no AE title");
      // AE titles are limited to 16 characters.
      if (aeTitle.length() > VR.MAX_AE_TITLE_LENGTH)
         throw new InvalidArgumentException("\"" + aeTitle +
                                               "\" is not a valid AE title: max is 16 chars");
      this.aeTitle = aeTitle;

      // warning - address *may* be null under some circumstances
      this.address = address;
   }

   /**
    * Gets the name.
    *
    * @return the name of the remote DICOM node.
    */
   public String getName()
   {
      return this.name;
   }

   /**
    * Gets the IP address or hostname of the remote DICOM node.
    *
    * @return InetAddress of the remote DICOM node.
    */
   public InetAddress getAddress()
   {
      return this.address;
   }

   /**
    * Gets the port number of the remote DICOM node.
    *
    * @return the port number.
    */
   public int getPort()
   {
      return this.port;
   }

   /**
    * Gets the AE Title of the remote DICOM node.
    *
    * @return the AE Title.
    */
   public String getAeTitle()
   {
      return this.aeTitle;
   }

   /**
    * Overridden equals method, for comparing nodes.
    * All the associated fields must be equal, ignoring case in the AE Title.
    *
    * @param obj the DicomNode to compare this object with.
    * @return true if both nodes have the same properties.
    */
   @Override
   public boolean equals(Object obj)
   {
      // The name and address are compared exactly, the AE title without regard to case. A null
      // address makes this throw.
      if (obj instanceof DicomNode)
      {
         DicomNode other = (DicomNode)obj;
         return this.name.equals(other.name) &&
                this.address.equals(other.address) &&
                this.aeTitle.equalsIgnoreCase(other.aeTitle) &&
                this.port == other.port;
      }
      else
         return false;

   } // equals()

   /**
    * Override of hashCode() method.
    * Does not use address, port or aeTitle - will return the same for two DICOM nodes with the same name.
    *
    * @return a hashCode for this node.
    */
   @Override
   public int hashCode()
   {
      // Only the name is hashed, which agrees with equals because equal nodes have equal names.
      // For example, "AB" hashes to 65 + 66 = 131, and names that are anagrams collide.
      int h = 0;

      for (int i = 0; i < this.name.length(); i++)
         h += (int) this.name.charAt(i);

      return h;
   }

   /**
    * Restores a list of {@link DicomNode}s from a String, built with the formatNodes() method.
    *
    * @param nodeString a string containing all the DicomNodes.
    * @return a List of {@link DicomNode}s.
    * @throws InvalidArgumentException if there was a problem parsing the nodes. Works iff formatNodes() was
    *                                  previously used to create the nodeString.
    * @see #formatNodes
    * @see #parseNode
    */
   static List<DicomNode> parseNodes(String nodeString)
           throws InvalidArgumentException
   {
      // A null or blank string gives an empty list.
      List<DicomNode> allNodes = new LinkedList<DicomNode>();

      if (nodeString != null)
      {
         String s = nodeString.trim();
         if (s.length() > 0)
         {
            // chop nodeString up at the ;'s
            int idx = s.indexOf(";");
            // Splits only at a ';' after the first character. For example, "a;b" gives two nodes,
            // but a string that starts with ';' is passed whole to parseNode. A ';' inside a field
            // breaks the split.
            while (idx > 0)
            {
               allNodes.add(DicomNode.parseNode(s.substring(0, idx)));
               s = s.substring(idx + 1);
               idx = s.indexOf(";");
            }
            allNodes.add(DicomNode.parseNode(s));
         }
      }

      return allNodes;
   } // parseNodes()

   /**
    * Restores a {@link DicomNode} from a String.  Works iff toString() was previously used to create the String.
    *
    * @param nodeString a string containing the DicomNode.
    * @return the node.
    * @throws InvalidArgumentException if there was a problem parsing the node. Works iff toString() was previously
    *                                  used to create the nodeString.
    * @see #toString
    */
   public static DicomNode parseNode(String nodeString) throws InvalidArgumentException
   {
      int idx;

      // get name
      idx = nodeString.indexOf("name=");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse name in DICOM Node");
      // Each field is searched for in what remains after the previous one, so the fields must
      // appear in toString() order.
      String s = nodeString.substring(idx + "name=".length());
      idx = s.indexOf(",");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse name in DICOM Node");
      // The name ends at the first comma, so a name that contains a comma cannot be read back.
      String nodeName = s.substring(0, idx).trim();
      // The leading comma is kept; the next field is found by searching, not by a fixed offset.
      s = s.substring(idx);

      // get address
      idx = s.indexOf("inetAddress=");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse I/P address in DICOM Node");
      s = s.substring(idx + "inetAddress=".length());
      idx = s.indexOf(",");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse I/P address in DICOM Node");

      InetAddress inetAddress;
      try
      {
         // The address must be numeric. No host name lookup is done.
         inetAddress = DicomNode.parseIpAddress(s.substring(0, idx).trim());
      }
      catch (UnknownHostException e)
      {
         throw new InvalidArgumentException("bad i/p address: " + s.substring(0, idx).trim());
      }
      s = s.substring(idx);

      // get port number
      idx = s.indexOf("port=");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse port in DICOM Node");
      s = s.substring(idx + "port=".length());
      idx = s.indexOf(",");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse port in DICOM Node");

      int port;
      try
      {
         // The range is not checked here; the constructor rejects ports outside 1 to 65535.
         port = Integer.parseInt(s.substring(0, idx).trim());
      }
      catch (NumberFormatException e)
      {
         throw new InvalidArgumentException("couldn't get port number from \"" + s.substring(0, idx) + "\"");
      }

      s = s.substring(idx);

      // get AETitle
      idx = s.indexOf("AETitle=");
      if (idx < 0)
         throw new InvalidArgumentException("couldn't parse Application Entity Title in DICOM Node");
      // The AE title is everything after "AETitle=", trimmed, so it must be the last field.
      s = s.substring(idx + "AETitle=".length()).trim();

      return new DicomNode(nodeName, inetAddress, port, s);
   }

   /**
    * Loads the remote DICOM nodes stored in the preferences.
    *
    * @return a list of {@link DicomNode}s.
    * @throws InvalidArgumentException if there was an error parsing the nodes stored in the preferences.
    */
   public static List<DicomNode> loadNodes()
           throws InvalidArgumentException
   {
      // A missing key reads as "", which gives an empty list.
      return DicomNode.parseNodes(Preferences.userRoot().node(PREFS_NODE_PATH).get(REMOTE_NODES_KEY, ""));
   }

   /**
    * Saves a list of remote DICOM nodes to the preferences for later retrieval.
    *
    * @param nodes the nodes to be saved.
    */
   public static void saveNodes(List<DicomNode> nodes)
   {
      // Replaces the whole stored list.
      Preferences.userRoot().node(PREFS_NODE_PATH).put(REMOTE_NODES_KEY, formatNodes(nodes));
   }


   /**
    * Saves a list of remote DICOM nodes to a single string, suitable for storing in the preferences.
    *
    * @param dicomNodes the nodes to be saved.
    * @return a String representation of the list of nodes.
    * @see #parseNodes
    * @see #parseNode
    */
   static String formatNodes(List<DicomNode> dicomNodes)
   {
      StringBuilder s = new StringBuilder();
      if (dicomNodes != null)
      {
         final int size = dicomNodes.size();
         // The list is locked while it is read. Entries are joined with ';' and there is no
         // trailing separator.
         synchronized (dicomNodes)
         {
            for (int i = 0; i < size; i++)
            {
               s.append(dicomNodes.get(i).toString());
               if (i != size - 1)
                  s.append(";");
            }
         } // end synchronized block
      }

      return s.toString();
   }

   /**
    * Converts the DicomNode to a string, suitable for storing in the preferences.
    * Can be parsed later using parseNode().
    *
    * @return a formatted String representation of the object.
    * @see #parseNode
    * @see #parseNodes
    */
   @Override
   public String toString()
   {
      // The field order and labels must match what parseNode searches for. The address must not be
      // null.
      return "name=" + this.name +
             ",inetAddress=" + formatAddress(this.address) +
             ",port=" + this.port +
             ",AETitle=" + this.aeTitle;
   }

   /**
    * Unit test for DicomNode class.
    *
    * @param args the command line arguments - ignored.
    */
   public static void main(String[] args)
   {
      try
      {

         // add a node
         final String nodeName1 = "MRI3";
         InetAddress inetAddress1 = DicomNode.parseIpAddress("203.0.113.63");
         int portNumber1 = 1024;
         String aeTitle1 = "TEST_STORAGE";

         DicomNode node1 = null;
         try
         {
            node1 = new DicomNode(nodeName1, inetAddress1, portNumber1, aeTitle1);
            System.out.println("DICOMNode: created DICOMNode  " + node1.toString());

         }
         catch (InvalidArgumentException e)
         {
            System.err.println("DICOMNode: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
         String s1 = node1.toString();

         try
         {
            DicomNode restoredNode = DicomNode.parseNode(s1);
            System.out.println("DICOMNode: restored DICOMNode " + restoredNode.toString());
         }
         catch (InvalidArgumentException e)
         {
            System.err.println("DICOMNode: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         // create a list of two hosts
         List<DicomNode> newNodes = new LinkedList<DicomNode>();
         newNodes.add(node1);

         final String nodeName2 = "mri7";
         InetAddress inetAddress2 = DicomNode.parseIpAddress("203.0.113.67");
         int portNumber2 = 1186;
         String aeTitle2 = "XIN_STORAGE";
         try
         {
            node1 = new DicomNode(nodeName2, inetAddress2, portNumber2, aeTitle2);
            System.out.println("DICOMNode: created DICOMNode  " + node1.toString());
         }
         catch (InvalidArgumentException e)
         {
            System.err.println("DICOMNode: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }
         String s2 = node1.toString();

         try
         {
            DicomNode restoredNode = DicomNode.parseNode(s2);
            System.out.println("DICOMNode: restored DICOMNode " + restoredNode.toString());
         }
         catch (InvalidArgumentException e)
         {
            System.err.println("DICOMNode: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         newNodes.add(node1);
         System.out.println("DICOMNode: all nodes: " + formatNodes(newNodes));
         try
         {
            newNodes = DicomNode.parseNodes(formatNodes(newNodes));
         }
         catch (InvalidArgumentException e)
         {
            System.err.println("DICOMNode: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

         for (int i = 0; i < newNodes.size(); i++)
            System.out.println("DICOMNode: restored " + newNodes.get(i).toString());

         System.out.println("DICOMNode: PASSED.");
      }
      catch (UnknownHostException e)
      {
         System.err.println("DICOMNode: ERROR: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   }

   /**
    * Adds a new node to the preferences.
    *
    * @param newNode the new DicomNode to be added.
    * @throws InvalidArgumentException if a node with the same name is already present.
    */
   static void addNode(DicomNode newNode)
           throws InvalidArgumentException
   {
      List<DicomNode> dicomNodes = null;
      try
      {
         // If loading fails, the error is passed on and nothing is saved, so the stored entries
         // are kept.
         dicomNodes = DicomNode.loadNodes();
      }
      catch (InvalidArgumentException e)
      {
         throw e;
      }
      if (dicomNodes == null)
         dicomNodes = new LinkedList<DicomNode>();

      // check for duplicates
      for (int i = 0; i < dicomNodes.size(); i++)
      {
         DicomNode oldNode = dicomNodes.get(i);
         // Duplicates are found by exact, case-sensitive name only.
         if (newNode.getName().equals(oldNode.getName()))
         {
            throw new InvalidArgumentException("duplicate node name: " + newNode.getName());
         }
      }
      dicomNodes.add(newNode);

      DicomNode.saveNodes(dicomNodes);
   } // addNode()

   /**
    * Deletes a node from the preferences.
    *
    * @param oldNode the node to be removed.
    * @throws InvalidArgumentException if there was an error loading the current nodes from the preferences.
    */
   static void removeNode(DicomNode oldNode)
           throws InvalidArgumentException
   {
      DicomNode.removeNodeByName(oldNode.getName());
   }

   /**
    * Removes the node with the given name from the preferences.
    *
    * @param nodeName the name of the node to be removed.
    * @throws InvalidArgumentException if there was an error loading the current nodes from the preferences.
    */
   static void removeNodeByName(String nodeName)
           throws InvalidArgumentException
   {
      List<DicomNode> dicomNodes = DicomNode.loadNodes();

      // Only the first node with a matching name is removed, and the preferences are written only
      // when a match was found.
      for (int i = 0; i < dicomNodes.size(); i++)
         if (dicomNodes.get(i).getName().equals(nodeName))
         {
            dicomNodes.remove(i);
            DicomNode.saveNodes(dicomNodes);
            return;
         }
   } // removeNodeByName()

   /**
    * Finds the {@link DicomNode} with the given name.
    *
    * @param nodeName the name of the node to find.
    * @return a {@link DicomNode}, or null if no such node could be found.
    * @throws InvalidArgumentException if there was an error loading the current nodes from the preferences.
    */
   public static DicomNode findNodeByName(String nodeName)
           throws InvalidArgumentException
   {
      List<DicomNode> dicomNodes = DicomNode.loadNodes();
      // The internal storage server is added after the stored nodes, so a stored node with the
      // same name is found first. It is never saved.
      if (DicomSettings.isUseCMove())
      {
         DicomNode n = DicomSettings.getInternalStorageServerNode();
         if (n != null)
            dicomNodes.add(n);
      }

      if (dicomNodes.size() == 0)
         return null;

      for (DicomNode n : dicomNodes)
      {
         if (n.getName().equals(nodeName))
            return n;
      }

      return null;
   } // findNodeByName

   /**
    * Finds the {@link DicomNode} with the given AE title.
    *
    * @param aeTitle the AE title of the node to find.
    * @return a {@link DicomNode}, or null if no such node could be found.
    */
   public static DicomNode findNodeByAeTitle(String aeTitle)
   {
      try
      {
         List<DicomNode> dicomNodes = DicomNode.loadNodes();
         if (DicomSettings.isUseCMove())
         {
            DicomNode n = DicomSettings.getInternalStorageServerNode();
            if (n != null)
               dicomNodes.add(n);
         }

         for (DicomNode n : dicomNodes)
         {
            // An exact, case-sensitive match, unlike equals(), which ignores case in the AE title.
            if (n.getAeTitle().equals(aeTitle))
               return n;
         }
      }
      catch (InvalidArgumentException e)
      {
         // do nothing - will return null below
      }

      return null;
   } // findNodeByAeTitle()

   /**
    * Parses an I/P address string in dot format, without looking up any host name.
    *
    * @param ipAddress the IP address in dot (".") format, eg, 192.168.0.234.
    * @return an {@link InetAddress} object corresponding.
    * @throws UnknownHostException if the i/p address was badly formatted
    */
   public static InetAddress parseIpAddress(String ipAddress)
           throws UnknownHostException
   {
      // first chop the address up into bytes
      String s = ipAddress;
      List<Byte> byteList = new LinkedList<Byte>();
      try
      {
         int dotPos = s.indexOf(".");
         // A leading dot, or an empty field between two dots, stops the split, and the remainder
         // then fails to parse. Values too large for a short also fail parsing and are reported as
         // UnknownHostException.
         while (dotPos > 0)
         {
            short byteVal = Short.parseShort(s.substring(0, dotPos));
            if (byteVal < 0 || byteVal > 0xFF)
               throw new UnknownHostException("bad I/P address field value \"" + byteVal + "\"");
            // Stored as a raw byte; for example, 200 becomes -56, which getByAddress reads back as
            // 200.
            byteList.add((byte) ((int) byteVal & 0xFF));
            s = s.substring(dotPos + 1);
            dotPos = s.indexOf(".");
         }
         // get last byte
         final short byteVal = Short.parseShort(s);
         if (byteVal < 0 || byteVal > 0xFF)
            throw new UnknownHostException("bad I/P address field value \"" + byteVal + "\"");
         byteList.add((byte) ((int) byteVal & 0xFF));
      }
      catch (NumberFormatException e)
      {
         throw new UnknownHostException("bad I/P address value \"" + s + "\" " + e.getMessage());
      }

      byte[] bytes = new byte[byteList.size()];
      for (int i = 0; i < byteList.size(); i++)
         bytes[i] = byteList.get(i);

      return InetAddress.getByAddress(bytes);
   } // parseIpAddress

   /**
    * Format an I/P address as a dot-format string, eg as 0.1.2.3, not 1.2.3.
    *
    * @param ipAddress the address to be formatted.
    * @return a string representation of the given address.
    */
   private static String formatAddress(final InetAddress ipAddress)
   {
      byte[] bytes = ipAddress.getAddress();

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < bytes.length; i++)
      {
         // The mask prints each byte as unsigned; for example, -56 prints as 200. IPv6 addresses
         // come out as 16 dotted numbers, which parseIpAddress reads back.
         sb.append(Integer.toString((int) bytes[i] & 0xFF));
         if (i != bytes.length - 1)
            sb.append(".");
      }

      return sb.toString();
   } // formatAddress()

} // class DicomNode
