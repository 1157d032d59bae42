/*
 * Connects to an OTDR over TCP, after a modal Swing dialog collects its host and port, and exposes
 * single-byte and string reads and writes on that socket. The outer class builds the dialog while
 * it is being constructed, and copies its parameters only when the user confirms with OK. The
 * dialog loads the last confirmed parameters from a serialized file in the user's default
 * directory, falling back to built-in defaults. It saves them back to that file on OK. Callers
 * must call connect before any read or write, because those use the socket that connect creates.
 */
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

/**
 * Reads and writes go straight to the socket streams with no extra buffering, except readString,
 * which uses the shared byte buffer.
 */
public class OTDRSocket implements OTDRIO {

	static final long serialVersionUID = 21;
	private static final int CONNECT_TIMEOUT = 1000;	//socket connection but not data transfer (ms)
	private static final int SO_TIMEOUT = 60*1000;		//socket data transfer but not connection (ms)

	/**
	 * Set by the constructors: true once usable host and port parameters are held.
	 */
	public boolean inputConnectionParametersResult;
	/**
	 * A null host or a zero port marks the parameters as unusable, and connect then refuses to
	 * open a socket.
	 */
	private ConnectionParameters connectionParameters;
	/**
	 * Null until connect runs; each connect call replaces it with a new socket.
	 */
	private Socket socket;
	/**
	 * One MiB; it caps how many bytes a single readString call can return.
	 */
	private byte buffer[];
	private MainClass mainClass;
	/**
	 * Shared with the inner dialog: zero means the buttons have not yet been widened to a common
	 * width.
	 */
	private int buttonWidth;
	/**
	 * Created by the dialog constructor and used as its content pane, so the dialog's components
	 * are searched here when the buttons are resized.
	 */
	private JPanel dialogPane;

	/**
	 * The result stays CANCEL unless OK is pressed and the port parses and the file is written;
	 * only then is the host and port pair meant to be used.
	 */
	public class OTDRSocketParametersDialog extends JDialog implements ActionListener {
		static final int OK = 1;
		static final int CANCEL = 0;
		static final long serialVersionUID = 16;
		static final String defaultHost = "192.168.1.252";
		static final int defaultPort = 24;
		/**
		 * Read from, and written to, a folder under the platform default directory whose name
		 * comes from the resource string "ourOwnFolderName".
		 */
		private static final String connParFile = "connParFile.ser";

		ConnectionParameters connectionParameters;
		private GridBagLayout gbLayout;
		private GridBagConstraints gbConstraints;
		private JLabel hostLabel;
		private JLabel portLabel;
		private JTextField hostTextField;
		private JTextField portTextField;
		private JButton cancelButton;
		private JButton okButton;
		private JButton defaultButton;

		/**
		 * Uses the outer mainClass, so that field must be set before any dialog is built.
		 */
		public OTDRSocketParametersDialog (Frame owner) {
			super(owner);
			dialogPane = new JPanel();
			setContentPane(dialogPane);
			
			// Any failure here, such as a missing file or an unreadable or foreign object, falls
			// back to fresh parameters with the default host and port.
			try {
				String defaultFolder = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath()
									 + File.separator + mainClass.getResourceString("ourOwnFolderName");	
				try (FileInputStream fi = new FileInputStream(defaultFolder + File.separator + connParFile)) {
					ObjectInputStream iis = new ObjectInputStream(fi);
					connectionParameters = (ConnectionParameters) iis.readObject();
				}
			} catch (Exception e) {
				System.out.printf("can't deserialize connectionParameters:%s\n", e.getMessage());
				connectionParameters = new ConnectionParameters();
				setDefaultConnectionParameters();
			}

			// Modal, so setVisible(true) blocks the caller until the dialog is hidden.
			setModal(true);
			setTitle(mainClass.getResourceString("OTDRSocketParametersDialogCaption"));
			setLocationRelativeTo(mainClass.otdrWindow);
			setResizable(false);

			gbLayout = new GridBagLayout();
			// JDialog forwards setLayout and add to its content pane, so this layout and the
			// components below end up in dialogPane.
			setLayout(gbLayout);

			gbConstraints = new GridBagConstraints();
		    gbConstraints.gridx = GridBagConstraints.RELATIVE;
		    gbConstraints.gridy = GridBagConstraints.RELATIVE;
		    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		    gbConstraints.gridheight = 1;
		    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		    gbConstraints.anchor = GridBagConstraints.NORTH;
		    gbConstraints.weightx = 1;
		    gbConstraints.weighty = 0.7;
	        gbConstraints.ipadx = 0;
	        gbConstraints.ipady = 0;
	        gbConstraints.insets = new Insets(10,10,10,10);

			hostLabel = new JLabel();
			hostLabel.setName("hostLabel");
			hostLabel.setText(mainClass.getResourceString("hostLabelText"));
			hostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			// Each row has a label of width 1, then a field with REMAINDER that ends the row.
			gbConstraints.gridwidth = 1;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.6;
			gbLayout.setConstraints(hostLabel, gbConstraints);
			this.add(hostLabel);

			hostTextField = new JTextField();
			hostTextField.setName("hostTextField");
			hostTextField.setEditable(true);
			gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.3;
			gbLayout.setConstraints(hostTextField, gbConstraints);
			this.add(hostTextField);

			portLabel = new JLabel();
			portLabel.setName("portLabel");
			portLabel.setText(mainClass.getResourceString("portLabelText"));
			portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			gbConstraints.gridwidth = 1;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.6;
			gbLayout.setConstraints(portLabel, gbConstraints);
			this.add(portLabel);

			portTextField = new JTextField();
			portTextField.setName("portTextField");
			portTextField.setEditable(true);
			gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.3;
			gbLayout.setConstraints(portTextField, gbConstraints);
			this.add(portTextField);

			okButton = new JButton();
			okButton.addActionListener(this);
			okButton.setText(mainClass.getResourceString("ok"));
			okButton.setName("okButton");
		    // The buttons keep their preferred sizes instead of filling their cells;
		    // reallocButtons evens out their widths later.
		    gbConstraints.fill = GridBagConstraints.NONE;
		    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
		    gbConstraints.gridwidth = 1;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.5;
			gbLayout.setConstraints(okButton, gbConstraints);
			this.add(okButton);
			
			cancelButton = new JButton();
			cancelButton.addActionListener(this);
			cancelButton.setText(mainClass.getResourceString("cancel"));
			cancelButton.setName("cancelButton");
		    gbConstraints.fill = GridBagConstraints.NONE;
		    gbConstraints.anchor = GridBagConstraints.NORTHEAST;
	        gbConstraints.ipadx = 0;
		    gbConstraints.gridwidth = 1;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.5;
			gbLayout.setConstraints(cancelButton, gbConstraints);
			this.add(cancelButton);

			defaultButton = new JButton();
			defaultButton.addActionListener(this);
			defaultButton.setText(mainClass.getResourceString("default"));
			defaultButton.setName("defaultButton");
		    gbConstraints.fill = GridBagConstraints.NONE;
		    gbConstraints.anchor = GridBagConstraints.NORTHEAST;
	        gbConstraints.ipadx = 0;
		    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    	gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    	gbConstraints.weightx = 0.5;
			gbLayout.setConstraints(defaultButton, gbConstraints);
			this.add(defaultButton);

			updateView();
			
			// Running on resize lets the buttons be widened once they have real, laid-out widths.
			dialogPane.addComponentListener(new ComponentAdapter() {
		       public void componentResized(ComponentEvent e) {
		          reallocButtons();
		       }
		    });

			// Resets the shared flag for each new dialog, so every dialog widens its buttons once.
			buttonWidth = 0;
		}
		
		public void setDefaultConnectionParameters() {
			connectionParameters.host = defaultHost;
			connectionParameters.port = defaultPort;
		}

		/**
		 * Resetting result on each show means a dialog closed without OK reports CANCEL, even if
		 * it was confirmed before.
		 */
		public void setVisible (boolean visible) {
			if (visible) {
				result = CANCEL;
				reallocButtons();
				updateView();
			}
			cancelButton.requestFocus();
			super.setVisible(visible);
		}
				
		/**
		 * Shows the current parameters and repacks the dialog to fit them.
		 */
		public void updateView () {
			hostTextField.setText(connectionParameters.host);
			String tmpS = String.format("%d", connectionParameters.port);
			portTextField.setText(tmpS);
			pack();
		}
		
	    // widen all buttons to the width of the widest one (done once)
	    private void reallocButtons () {
			// Runs only while buttonWidth is zero, so later resizes do not pad the buttons again.
			if (0 == buttonWidth) {
	   			int maxWidth = 0;
	   			for (Component comp: dialogPane.getComponents())
	   				if ((comp instanceof JButton) || (comp instanceof JToggleButton))
	   			 		maxWidth = Math.max(maxWidth, comp.getWidth());
	   			for (Component comp: dialogPane.getComponents())
	   				if ((comp instanceof JButton) || (comp instanceof JToggleButton)) {
	   					GridBagConstraints tmpConstraints = gbLayout.getConstraints(comp);
	   					// Each button's extra padding is the maximum width minus its own width.
	   					// For widths 60, 75 and 90, the maximum is 90 and the padding is 30, 15
	   					// and 0, so all three become 90 wide.
	   					tmpConstraints.ipadx = Math.max(0, maxWidth-comp.getWidth()) ;
	   					gbLayout.setConstraints(comp, tmpConstraints);
	   				}
	   			dialogPane.validate();
	   			// Storing a non-zero width turns later calls into no-ops; if every button still
	   			// had width 0, the widening is tried again on the next call.
	   			buttonWidth = maxWidth;
	        }
	    }

	    /**
	     * Default only refills the fields without saving or closing. Cancel and OK both hide the
	     * dialog, which lets the blocked setVisible(true) in inputParameters return.
	     */
	    public void actionPerformed(ActionEvent e) {
	        Object src = e.getSource();
	        
	        if (src == defaultButton) {
				setDefaultConnectionParameters();
				updateView();
			}

	        // Clearing host and port leaves the parameters unusable; result stays CANCEL.
	        if (src == cancelButton) {
	        	this.setVisible(false);
				connectionParameters.host = null;
				connectionParameters.port = 0;
	        }

			// Creates the settings folder if it is absent, so the file write below can succeed.
			if (src == okButton) {
				String defaultFolder = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath()
									+ File.separator + mainClass.getResourceString("ourOwnFolderName");
		        File ourFolder = new File(defaultFolder);
		        if (!ourFolder.exists()) {
					MainClass.QDEBUG("!ourFolder.exists, making...\n");
		        	ourFolder.mkdir();
		        }
		        MainClass.QDEBUG("defaultFolder = %s\n", defaultFolder);

	        	try {
					connectionParameters.host = hostTextField.getText();
					// The text is parsed as a long and cast to int, so "24" gives 24. Non-numeric
					// text throws and lands in the catch below.
					connectionParameters.port = (int) Long.parseLong(portTextField.getText());
					try (FileOutputStream fo = new FileOutputStream(defaultFolder + File.separator + connParFile)) {
						ObjectOutputStream oos = new ObjectOutputStream (fo);
						oos.writeObject(connectionParameters);
						oos.flush();
					}
					// Set only after the file is written, so a save failure still reports CANCEL.
					result = OK;		
				} catch (Exception exc) {
					String tmpS = String.format(":\n%s", exc.getMessage());
					tmpS = mainClass.getResourceString("Error") + tmpS;
					JOptionPane.showMessageDialog(mainClass.mainFrame, tmpS, "OTDR View", JOptionPane.ERROR_MESSAGE);
					System.out.printf("Exception:%s\n", exc.getMessage());
					// After a parse or save error, host and port are cleared just as on Cancel.
					connectionParameters.host = null;
					connectionParameters.port = 0;
				}			        				
				this.setVisible(false);
			}
	    }
		
		/**
		 * Returns OK or CANCEL for the dialog's last showing.
		 */
		public int getResult() {
			return result;
		}
				
		public ConnectionParameters getConnectionParameters () {
			return connectionParameters;
		}
		
		private int result = CANCEL;
	}
	
	/**
	 * Shows the parameters dialog at once and blocks until the user closes it.
	 */
	public OTDRSocket(MainClass mClass) {
		// Must precede inputParameters, because the dialog reads mainClass.
		mainClass = mClass;
		buffer = new byte[1024*1024];					//for data from OTDR
		connectionParameters = new ConnectionParameters();
		connectionParameters.host = null;
		connectionParameters.port = 0;
		inputConnectionParametersResult = false;
		// False on Cancel or on any error; the host stays null and the port 0, so connect returns
		// false.
		inputConnectionParametersResult = inputParameters();
	}
	
	/**
	 * The dialog still appears through this(mClass), but its outcome is overwritten by the given
	 * host and port, and the result is forced to true.
	 */
	public OTDRSocket(MainClass mClass, String host, int port) {
		this(mClass);
		connectionParameters.host = host;
		connectionParameters.port = port;
		inputConnectionParametersResult = true;
	}

	/**
	 * Builds a new dialog on each call; its parameters replace the current ones only when the
	 * result is OK.
	 */
	public boolean inputParameters () {
		boolean ret = false;
		OTDRSocketParametersDialog otdrSocketParametersDialog = null;
		otdrSocketParametersDialog = new OTDRSocketParametersDialog(mainClass.mainFrame);
		otdrSocketParametersDialog.setVisible(true);
		if (OTDRSocketParametersDialog.OK == otdrSocketParametersDialog.getResult()) {
			connectionParameters = otdrSocketParametersDialog.getConnectionParameters();
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns false, rather than throwing, both for unusable parameters and for any connection
	 * failure; the failure is also shown to the user in an error dialog.
	 */
	public boolean connect() {
		try {
			if ((null == connectionParameters.host) || (0 == connectionParameters.port))
				return false;
			socket = new Socket();
			InetSocketAddress inetSA = new InetSocketAddress(connectionParameters.host,connectionParameters.port);
			// Fails if the TCP connection is not set up within CONNECT_TIMEOUT (one second).
			socket.connect(inetSA, CONNECT_TIMEOUT);
			// Any later read that waits longer than SO_TIMEOUT (sixty seconds) throws
			// SocketTimeoutException, which read turns into OTDRIOException.
			socket.setSoTimeout(SO_TIMEOUT);
			if (socket.getTcpNoDelay())
				MainClass.QDEBUG("getTcpNoDelay ON");
			MainClass.QDEBUG("rBufferSize = %d, oBufferSize = %d\n", socket.getReceiveBufferSize(), socket.getSendBufferSize());
			return true;
		} catch (Exception e) {
			String tmpS = String.format(": %s\n", e.getMessage());
			tmpS = mainClass.getResourceString("SOCKET_INIT_ERROR") + tmpS;
			tmpS += mainClass.getResourceString("CHECK_CONNECTION_PARAMETERS");
			System.out.println(tmpS);
			JOptionPane.showMessageDialog(mainClass.mainFrame, tmpS, "OTDR View", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Safe to call before connect, since a null socket is skipped; close errors are only printed.
	 */
	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			System.out.println("socket close error: " + e);
		}
	}
		
	/**
	 * Sends the low eight bits of value; any stream error is rethrown as OTDRIOException.
	 */
	public void write(int value) throws OTDRIOException {
		try {
			socket.getOutputStream().write(value);
		} catch (Exception e) {
			System.out.println("socket write error: " + e);
			throw new OTDRIOException("Write fails");
		}
	}

	/**
	 * Returns 0 to 255, or -1 at end of stream; errors and timeouts become OTDRIOException.
	 */
	public int read() throws OTDRIOException {
		int r = -1;
		try {
			r = socket.getInputStream().read();
		} catch(Exception e) {
			System.out.println("socket read error: " + e);
			throw new OTDRIOException("Read fails");
		}
		return r;
	}

	/**
	 * Same as read, but errors are printed and -1 is returned, so the caller cannot tell an error
	 * from end of stream.
	 */
	public int read1() {
		int r = -1;
		try {
			r = socket.getInputStream().read();
		} catch(Exception e) {
			System.out.println("socket read error: " + e);
		}
		return r;
	}

	/**
	 * Encodes the string with the platform default charset; errors are printed and not thrown.
	 */
	public void writeString(String s) {
		try {
			socket.getOutputStream().write(s.getBytes());
		} catch (Exception e) {
			System.out.println("socket write error: " + e);
		}
	}
	
	/**
	 * Returns null on any error.
	 */
	public String readString() {
		String s = null;
		try {
			// One read call returns whatever bytes are available, up to one MiB, which may be only
			// part of a reply; it returns -1 at end of stream.
			int r = socket.getInputStream().read(buffer);
			// Decodes with the platform default charset. A count of -1 makes this constructor
			// throw, so the method then returns null.
			s = new String(buffer,0,r);
		} catch(Exception e) {
			System.out.println("socket read error: " + e);
		}
		return s;
	}
}
