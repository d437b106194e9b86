package ralretra.compile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Represents a web compiler
 */
public class WebCompiler extends CompilerBase {

	int webSize;
	/**
	 * Capacity of the web image: 2016 * 1024 - 1 = 2064383 bytes. Every content copy checks
	 * against this bound.
	 */
	final int WEBSIZE = 2016 * 1024 - 1;
	private final String webPath;
	final byte[] web;

	public WebCompiler(String pth) {
		super();
		web = new byte[WEBSIZE];
		webPath = pth;
	}

	/**
	 * Gets the current array of web bytes
	 * 
	 * @return
	 */
	public byte[] getWeb() {
		return web;
	}

	/**
	 * Gets the web buffer size
	 * 
	 * @return
	 */
	public int getWebSize() {
		return webSize;
	}

	/**
	 * Gets the percentage of web space used for current pages
	 * 
	 * @return
	 */
	public int getWebUsed() {
		// Integer percentage of WEBSIZE that is used. Example: webSize 1032192 gives 50. At most
		// 2064383 * 100 is multiplied, which stays below the int limit.
		return (webSize * 100) / WEBSIZE;
	}

	/**
	 * The codes are written into each directory entry's type byte, so declaration order fixes
	 * them: HTM=1, XML=2, CGI=3, TXT=4, CSS=5, GIF=6, PNG=7, JPG=8, JS=9. Reordering or inserting
	 * constants changes the image format.
	 */
	enum FileExts {
		HTM(1), XML, CGI, TXT, CSS, GIF, PNG, JPG, JS;

		private final int value;

		private FileExts() {
			value = ValIndex.value_index++;
		}

		/**
		 * Constants are constructed in declaration order, so HTM resets the shared counter to 1
		 * and every later constant takes the next value.
		 */
		private FileExts(int start) {
			ValIndex.value_index = start;
			value = ValIndex.value_index++;
		}

		public int getValue() {
			return value;
		}

		private static class ValIndex {
			static int value_index = 0;
		}
	}

	/**
	 * Defines the structure of the web directory table
	 */
	public class directoryTable {
		int FileLength;
		int FileAddr;
		byte fileType;
		byte spare1;
		byte spare2;
		byte spare3;
		int PadLength;
	}

	private final int TableSize = 16;

	int vstart, vend, padding;

	/**
	 * Returns false and reports a WEB_WARNING if the folder cannot be walked. An empty path counts
	 * as success with webSize left at 0, so an empty image is produced.
	 */
	public boolean compile() throws IOException {
		webSize = 0;
		if ("".equals(webPath)) {
			// If no path specified, exit
			return true;
		}

		// Collect files from the web path
		List<String> lfiles = new ArrayList<>();
		try (Stream<Path> paths = Files.walk(Paths.get(webPath))) {
			paths.filter(Files::isRegularFile).forEach((file) -> {
				if (file.toString().contains(webPath)) {
					lfiles.add(file.toString());
				}
			});

		} catch (Exception e) {
			listener.compilerStatusUpdate(new CompilerMessage(String.format("Unable to open web folder path - %s", webPath), 0, CompileMessageType.MessageType.WEB_WARNING));
			return false;
		}
		String[] files = lfiles.toArray(new String[0]);
		int hashAddr = 0;
		// The directory table starts at 0 and file data starts right after it. Each found file
		// gets two 16-byte entries (the file and a possible generated .xml), plus one spare.
		// Example: 3 files give (3 + 1) * 16 * 2 = 128, and with the 112 below data starts at 240.
		// Address 0 is therefore always table space, which lets FindString use 0 as its "not
		// found" result.
		int fileAddr = (files.length + 1) * TableSize * 2;
		// add size for dscript.cgi, dscript.js and default password pages
		fileAddr += 112;

		// Mark the entire web buffer as FF to simulate erased eeprom
		int x;
		// Bytes that are never written, such as skipped spare bytes, keep 0xFF.
		for (x = 0; x < WEBSIZE; x++) {
			web[x] = (byte) 0xFF;
		}

		for (String path : files) {
			// check for a file extension
			String ext = FilenameUtils.getExtension(path);

			// Files with these extensions get no table entry at all.
			if (!ext.equals("db") && !ext.equals("DS_Store") && !ext.equals("lock") && !ext.equals("log")) {
				FileInputStream fileStream = null;
				int length = 0;
				try {
					fileStream = new FileInputStream(path);
					// available() is taken as the file size. A file that fails to open or to
					// give its size fails the build.
					length = fileStream.available();
				} catch (FileNotFoundException ex) {
					Logger.getLogger(WebCompiler.class.getName()).log(Level.SEVERE, null, ex);
					return false;
				} catch (IOException ex) {
					Logger.getLogger(WebCompiler.class.getName()).log(Level.SEVERE, null, ex);
					fileStream.close();
					return false;
				}

				// prepare xml string in case we need it when we process the html
				// file
				String xmlfile = "<response>\n";
				String pth = FilenameUtils.removeExtension(path);
				String xmlpath = pth + ".xml";

				int oldHashAddr = hashAddr;
				int jsLen = 0; // add js to any html files (not xml)
				int jsStart = 0;

				// Add the file length
				web[hashAddr++] = (byte) (length >> 24);
				web[hashAddr++] = (byte) (length >> 16);
				web[hashAddr++] = (byte) (length >> 8);
				web[hashAddr++] = (byte) length;

				// Add the file address in the webpg space
				web[hashAddr++] = (byte) (fileAddr >> 24);
				web[hashAddr++] = (byte) (fileAddr >> 16);
				web[hashAddr++] = (byte) (fileAddr >> 8);
				web[hashAddr++] = (byte) fileAddr;

				// add the name of the file
				String filename = FilenameUtils.getName(path);
				String xmlFilename = FilenameUtils.getName(xmlpath);

				// add the file extension
				FileExts extCode = GetFileType(ext);

				// Add file type code
				int extCodeIdx = hashAddr;
				if (extCode == null) {
					web[hashAddr++] = 0;
				} else {
					web[hashAddr++] = (byte) extCode.value;
				}
				// Skips the three spare bytes, which keep their 0xFF fill.
				hashAddr += 3;

				// padding - default = no padding
				web[hashAddr++] = 0;
				web[hashAddr++] = 0;
				web[hashAddr++] = 0;
				web[hashAddr++] = 0;

				for (char c : filename.toCharArray()) {
					web[fileAddr++] = (byte) c;
				}
				// Add 0 terminated filename
				web[fileAddr++] = 0;
				// Add file contents if they fit in the buffer
				int fileStart = fileAddr;
				// A file that does not fit still keeps its table entry and name, but its contents
				// are not copied.
				if (fileAddr + length < WEBSIZE) {

					// If HTM, copy contents with any substitutions
					if (extCode == FileExts.HTM) {
						int newlength = 0;
						padding = 0;
						jsLen = 0;
						jsStart = 0;
						// length counts source bytes still to read, and newlength counts bytes
						// written. Each branch must reduce length by exactly the source bytes it
						// consumed.
						while (length > 0) {
							byte b = (byte) fileStream.read();
							if ((b) == '~') {
								// Substitute values using ~name~ tokens
								String s = "";
								int varlength = 0;
								char c = '\0';
								// Token names are cut at 32 characters. The closing '~' is
								// consumed but not kept.
								while (varlength < 32 && c != '~') {
									c = (char) fileStream.read();
									varlength++;
									if (c != '~') {
										s = s + c;
									}
								}

								String sa = "";
								// Two-character names starting with 'R' pass through unchanged. R4
								// reserves passwordLen bytes of expansion room and the others
								// reserve 9.
								if (s.length() == 2 && s.charAt(0) == 'R') {
									// RTC
									sa = String.format("~%s~", s);
									if ("R4".equals(s)) {
										padding += passwordLen;
									} else {
										padding += 9;
									}
								} else if (symbol.Exists(Types.SymTypes.VAR, s)) {
									if (symbol.GetDims(Types.SymTypes.VAR, s) == 0) {
										switch (symbol.GetSize(Types.SymTypes.VAR, s)) {
										case 1:
											sa = String.format("~J%d~", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										case 2:
											sa = String.format("~K%d~", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										case 4:
											sa = String.format("~V%d~", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										default:
											break;
										}
										// Only scalar variables reserve 9 bytes; array tokens add
										// no padding here.
										padding += 9;
									} else // array
									{
										switch (symbol.GetSize(Types.SymTypes.VAR, s)) {
										case 1:
											sa = String.format("~L%d~", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										case 2:
											sa = String.format("~M%d~", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										case 4:
											sa = String.format("~N%d~", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										default:
											break;
										}
									}
								} else if (symbol.Exists(Types.SymTypes.STRING, s)) {
									sa = String.format("~S%d~", symbol.GetVal(Types.SymTypes.STRING, s));
									padding += symbol.GetSize(Types.SymTypes.STRING, s);
								} else if (symbol.Exists(Types.SymTypes.DIGITALPORT, s)) {
									sa = String.format("~D%d~", symbol.GetVal(Types.SymTypes.DIGITALPORT, s));
								} else if (symbol.Exists(Types.SymTypes.FLEXPORT, s)) {
									sa = String.format("~F%d~", symbol.GetVal(Types.SymTypes.FLEXPORT, s));
								} else if (symbol.Exists(Types.SymTypes.ANALOGPORT, s)) {
									sa = String.format("~A%d~", symbol.GetVal(Types.SymTypes.ANALOGPORT, s));
									padding += 2;
								}
								if ("".equals(sa)) {
									listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Symbol '%s' in file '%s' not defined in program",
											s, filename), 0, CompileMessageType.MessageType.WEB_ERROR));
									fileStream.close();
									return false;
								}
								for (x = 0; x < sa.length(); x++) {
									web[fileAddr++] = (byte) sa.charAt(x);
								}
								newlength += sa.length();
								// adjust file length to allow for the
								// substitution
								length -= s.length() + 2;
							} else if (dScriptCgiCheck(b, fileAddr)) {
								// Substitute cgi token values
								web[fileAddr++] = b;
								String s = "";
								int varlength = 0;
								char c = '\0';
								while (varlength < 32 && c != '=') {
									c = (char) fileStream.read();
									varlength++;
									if (c != '=') {
										s = s + c;
									}
								}

								String sa = "";
								if (symbol.Exists(Types.SymTypes.VAR, s)) {
									if (symbol.GetDims(Types.SymTypes.VAR, s) == 0) {
										switch (symbol.GetSize(Types.SymTypes.VAR, s)) {
										case 1:
											sa = String.format("J%d", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										case 2:
											sa = String.format("K%d", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										case 4:
											sa = String.format("V%d", symbol.GetVal(Types.SymTypes.VAR, s));
											break;
										default:
											break;
										}
									} else // array
									{
										listener.compilerStatusUpdate(new CompilerMessage(String.format(
												"Err - Array '%s' in file '%s' cannot be written from web page, use an int32/16/8 instead.", s,
												filename), 0, CompileMessageType.MessageType.WEB_ERROR));
										fileStream.close();
										return false;
									}
								} else if (symbol.Exists(Types.SymTypes.STRING, s)) {
									sa = String.format("S%d", symbol.GetVal(Types.SymTypes.STRING, s));
								} else if (symbol.Exists(Types.SymTypes.DIGITALPORT, s)) {
									sa = String.format("D%d", symbol.GetVal(Types.SymTypes.DIGITALPORT, s));
								} else if (symbol.Exists(Types.SymTypes.FLEXPORT, s)) {
									sa = String.format("F%d", symbol.GetVal(Types.SymTypes.FLEXPORT, s));
								} else if (symbol.Exists(Types.SymTypes.ANALOGPORT, s)) {
									sa = String.format("A%d", symbol.GetVal(Types.SymTypes.ANALOGPORT, s));
								}
								if ("".equals(sa)) {
									listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Symbol '%s' in file '%s' not defined in program",
											s, filename), 0, CompileMessageType.MessageType.WEB_ERROR));
									fileStream.close();
									return false;
								}
								for (x = 0; x < sa.length(); x++) {
									web[fileAddr++] = (byte) sa.charAt(x);
								}
								web[fileAddr++] = '=';
								// the '?' and '=' are counted with the name
								newlength += sa.length() + 2;
								// adjust file length to allow for the
								// substitution
								length -= s.length() + 2;
							} else if (CheckHead(b, fileAddr)) {
								// found </head>
								// insert the javascript code
								fileAddr -= 6;
								String js = "<script src=\"dscript.js\" type=\"text/javascript\"></script>\n</head>";
								jsStart = fileAddr;
								jsLen = js.length();
								for (x = 0; x < js.length(); x++) {
									web[fileAddr++] = (byte) js.charAt(x);
								}
								// Subtracts 6 because the overwritten "</head" bytes were already
								// counted in newlength.
								newlength += (js.length() - 6);
								length--;
							} else {
								web[fileAddr++] = b;
								length--;
								newlength++;
							}
						}

						length = newlength;

						// Update the file length with substitutions
						// and adjust directory padding
						web[oldHashAddr++] = (byte) (length >> 24);
						web[oldHashAddr++] = (byte) (length >> 16);
						web[oldHashAddr++] = (byte) (length >> 8);
						web[oldHashAddr++] = (byte) length;

						// move to the file padding director entry
						oldHashAddr += 8;

						// allow enough padding to expand substitutions of all
						// tokens
						padding = (padding) + length;

						web[oldHashAddr++] = (byte) (padding >> 24);
						web[oldHashAddr++] = (byte) (padding >> 16);
						web[oldHashAddr++] = (byte) (padding >> 8);
						web[oldHashAddr++] = (byte) padding;

					} else // copy other files as is
					{
						for (int sum = 0, count; (count = fileStream.read(web, (fileAddr + sum), (length - sum))) > 0; sum += count)
							;
						fileAddr += length;
					}
				}
				fileStream.close();

				if (extCode == FileExts.HTM) {
					// search for variable references in the copied file
					vstart = fileStart;
					// vend bounds the scan to the copied page, using the substituted length.
					vend = fileStart + length;

					// collect a list of variables used
					padding = 0;
					do {
						// FindString returns the index just past "getValue", or 0 when there is no
						// further match, which ends the loop.
						vstart = FindString(vstart, length - (vstart - fileStart), "getValue");
						if (vstart > 0) {
							// skip past all the spaces & tabs.
							SkipWebWhite();

							if (web[vstart++] == '(') {
								SkipWebWhite();

								if (web[vstart] == '\"' || web[vstart] == '\'') {
									// we have a symbol to look for
									String s = ExtractVarName();

									// add variable to xml file and pad for
									// its expanded value
									if (s.length() > 0) {
										xmlfile += '<';
										xmlfile += s;
										String sa = "";
										if (symbol.Exists(Types.SymTypes.VAR, s)) {
											if (symbol.GetDims(Types.SymTypes.VAR, s) == 0) {
												// single variable
												switch (symbol.GetSize(Types.SymTypes.VAR, s)) {
												case 1:
													sa = String.format(">~J%d~</", symbol.GetVal(Types.SymTypes.VAR, s));
													break;
												case 2:
													sa = String.format(">~K%d~</", symbol.GetVal(Types.SymTypes.VAR, s));
													break;
												case 4:
													sa = String.format(">~V%d~</", symbol.GetVal(Types.SymTypes.VAR, s));
													break;
												default:
													break;
												}
												// As in the token pass, arrays reserve no padding. A
												// page that references only arrays therefore gets no
												// .xml entry.
												padding += 9;
											} else {
												// array
												switch (symbol.GetSize(Types.SymTypes.VAR, s)) {
												case 1:
													sa = String.format(">~L%d~</", symbol.GetVal(Types.SymTypes.VAR, s));
													break;
												case 2:
													sa = String.format(">~M%d~</", symbol.GetVal(Types.SymTypes.VAR, s));
													break;
												case 4:
													sa = String.format(">~N%d~</", symbol.GetVal(Types.SymTypes.VAR, s));
													break;
												default:
													break;
												}
											}
										} else if (symbol.Exists(Types.SymTypes.STRING, s)) {
											sa = String.format(">~S%d~</", symbol.GetVal(Types.SymTypes.STRING, s));
											padding += symbol.GetSize(Types.SymTypes.STRING, s);
										} else if (symbol.Exists(Types.SymTypes.DIGITALPORT, s)) {
											sa = String.format(">~D%d~</", symbol.GetVal(Types.SymTypes.DIGITALPORT, s));
											padding++;
										} else if (symbol.Exists(Types.SymTypes.FLEXPORT, s)) {
											sa = String.format(">~F%d~</", symbol.GetVal(Types.SymTypes.FLEXPORT, s));
											padding += 2;
										} else if (symbol.Exists(Types.SymTypes.ANALOGPORT, s)) {
											sa = String.format(">~A%d~</", symbol.GetVal(Types.SymTypes.ANALOGPORT, s));
											padding += 2;
										}
										if ("".equals(sa)) {
											listener.compilerStatusUpdate(new CompilerMessage(String.format("Err - Symbol '%s' in file '%s' not defined in program",
													s, filename), 0, CompileMessageType.MessageType.WEB_ERROR));
											return false;
										}
										xmlfile += sa;
										xmlfile += s;
										xmlfile += ">\n";
									}
								}
							}
						}
					} while (vstart > 0);

					// complete the xml file
					xmlfile += "</response>\n";

					// The .xml entry goes in the slot right after its page's entry. The table
					// reserved two slots per file for this.
					if (padding > 0) {
						// add an xml file to the directory structure
						length = xmlfile.length();

						// Add the file length
						web[hashAddr++] = (byte) (length >> 24);
						web[hashAddr++] = (byte) (length >> 16);
						web[hashAddr++] = (byte) (length >> 8);
						web[hashAddr++] = (byte) length;

						// Add the file address in the webpg space
						web[hashAddr++] = (byte) (fileAddr >> 24);
						web[hashAddr++] = (byte) (fileAddr >> 16);
						web[hashAddr++] = (byte) (fileAddr >> 8);
						web[hashAddr++] = (byte) fileAddr;

						// add the extension type
						web[hashAddr] = (byte) FileExts.XML.getValue();
						// Writes the type byte and skips the three spare bytes.
						hashAddr += 4;

						// add additional padding to expand variables for eg:
						// getValue("fred_high") to ~V10~ as ~~ is the symbol
						// for tokens
						padding = (padding) + length;

						web[hashAddr++] = (byte) (padding >> 24);
						web[hashAddr++] = (byte) (padding >> 16);
						web[hashAddr++] = (byte) (padding >> 8);
						web[hashAddr++] = (byte) padding;

						// Both the name and the contents of the .xml file are written at fileAddr,
						// name first. Contents are dropped if they would pass WEBSIZE.
						fileStart = fileAddr; // we copy the filename before we
												// copy the contents
						// Add 0 terminated filename
						for (char c : xmlFilename.toCharArray()) {
							web[fileAddr++] = (byte) c;
						}
						web[fileAddr++] = 0;
						if (fileAddr + xmlfile.length() < WEBSIZE) {
							for (x = 0; x < xmlfile.length(); x++) {
								web[fileAddr++] = (byte) xmlfile.charAt(x);
							}
						}
					}
				}
			}
		} // end of scanning files

		// Add special dscript file dscript.cgi
		int[] refs = { hashAddr, fileAddr };
		ClassLoader classLoader = getClass().getClassLoader();
		// dscript.cgi has a two-space body.
		insertFile("dscript.cgi", "  ", refs);
		InputStream str = classLoader.getResourceAsStream("ralretra/compile/dscript.js");
		String f = IOUtils.toString(str, "US-ASCII");
		str.close();
		insertFile("dscript.js", f, refs);
		// add default web pages

		str = classLoader.getResourceAsStream("ralretra/compile/auth.htm");
		f = IOUtils.toString(str, "US-ASCII");
		insertFile("auth.htm", f, refs);
		str.close();

		str = classLoader.getResourceAsStream("ralretra/compile/_auth_failed.htm");
		f = IOUtils.toString(str, "US-ASCII");
		insertFile("_auth_failed.htm", f, refs); // password failed
		str.close();

		str = classLoader.getResourceAsStream("ralretra/compile/_nopw.htm");
		f = IOUtils.toString(str, "US-ASCII");
		insertFile("_nopw.htm", f, refs); // no password set up
		str.close();

		str = classLoader.getResourceAsStream("ralretra/compile/_pw.htm");
		f = IOUtils.toString(str, "US-ASCII");
		insertFile("_pw.htm", f, refs); // prompt for password
		str.close();

		str = classLoader.getResourceAsStream("ralretra/compile/_loggedout.htm");
		f = IOUtils.toString(str, "US-ASCII");
		insertFile("_loggedout.htm", f, refs); // logged out
		str.close();

		hashAddr = refs[0];
		fileAddr = refs[1];

		// place the end of list marker
		for (x = 0; x < 9; x++) {
			web[hashAddr++] = 0;
		}

		// The image size is where the data cursor ends. Data always lies after the table.
		webSize = fileAddr;

		return true;
	}

	/**
	 * Gets the dScriptFile equivalent file type code from a file extension
	 * 
	 * @param ext File extension
	 * @return
	 */
	private FileExts GetFileType(String ext) {
		// Matching ignores case. Unknown extensions give null, which is stored as type 0.
		ext = ext.toLowerCase();
		switch (ext) {
		case "txt":
			return FileExts.TXT;
		case "htm":
		case "html":
			return FileExts.HTM;
		case "cgi":
			return FileExts.CGI;
		case "xml":
			return FileExts.XML;
		case "css":
			return FileExts.CSS;
		case "gif":
			return FileExts.GIF;
		case "png":
			return FileExts.PNG;
		case "jpg":
			return FileExts.JPG;
		case "js":
			return FileExts.JS;
		}
		return null;
	}

	/**
	 * Checks if the character is '?' and the 11 characters before it in the
	 * web buffer are "dscript.cgi"
	 * 
	 * @param b    Current character
	 * @param addr Current address in web buffer
	 * @return
	 */
	private boolean dScriptCgiCheck(byte b, int addr) {
		// Looks back 11 bytes into already written output, so the match works on the copied text,
		// not on the source file.
		if (b == '?'
				&& (web[addr - 11] == 'd'
						&& web[addr - 10] == 's'
						&& web[addr - 9] == 'c'
						&& web[addr - 8] == 'r'
						&& web[addr - 7] == 'i'
						&& web[addr - 6] == 'p'
						&& web[addr - 5] == 't'
						&& web[addr - 4] == '.'
						&& web[addr - 3] == 'c'
						&& web[addr - 2] == 'g'
						&& web[addr - 1] == 'i'))
			return true;
		return false;
	}

	/**
	 * Checks if a </head> tag ends at the current character
	 * 
	 * @param b    Current character
	 * @param addr Current address in web buffer
	 * @return
	 */
	private boolean CheckHead(byte b, int addr) {
		if (b == '>'
				&& (web[addr - 6] == '<'
						&& web[addr - 5] == '/'
						&& web[addr - 4] == 'h'
						&& web[addr - 3] == 'e'
						&& web[addr - 2] == 'a'
						&& web[addr - 1] == 'd'))
			return true;
		return false;
	}

	/**
	 * Finds the next occurence of string in the web buffer
	 * 
	 * @param idx
	 * @param len
	 * @param s
	 * @return
	 */
	private int FindString(int idx, int len, String s) {
		// The loop stops s.length() bytes before idx + len, so the match never reads past the
		// range. A match at the very end of the range is not found.
		for (int x = idx; x < (idx + len - s.length()); x++) {
			boolean flg = true;
			for (int k = 0; k < s.length(); k++) {
				if (web[x + k] != (byte) (s.charAt(k))) {
					flg = false;
					break;
				}
			}
			if (flg == true) {
				// Returns the index just after the match, so the caller continues from there.
				return x + s.length();
			}
		}
		return 0;
	}

	/**
	 * Skips whitespace characters in the web buffer
	 */
	private void SkipWebWhite() {
		while (web[vstart] == ' ' || web[vstart] == '\t') {
			vstart++;
		}
	}

	/**
	 * Extracts a variable name from the web buffer
	 * 
	 * @return
	 */
	private String ExtractVarName() {
		// Returns the next variable name (if there is one) from the web buffer
		// Returns empty string if nothing found, and advances the web buffer index
		StringBuilder sb = new StringBuilder();

		// Skips to the first text character but stops at vend. Past vend, nothing is collected.
		while (!IsTextChar((char) web[vstart]) && (vstart < vend)) {
			vstart++;
		}

		if (vstart < vend) {
			// we're not at the end of the buffer
			// there is a next str of valid characters, collect them
			while (IsTextChar((char) web[vstart])) {
				sb.append((char) web[vstart++]);
			}
		}

		// we either hit the end of buffer marker or found the variable name
		return sb.toString();
	}

	/**
	 * Inserts a file name into the web buffer
	 * 
	 * @param name    Name of file
	 * @param content Contents of file
	 * @param refs    Index of web file reference
	 */
	private void insertFile(String name, String content, int[] refs) {

		// Each char is written as one byte, so content is expected to be single-byte text;
		// US-ASCII is used when loading.
		int length = content.length();

		// Add the file length
		web[refs[0]++] = (byte) (length >> 24);
		web[refs[0]++] = (byte) (length >> 16);
		web[refs[0]++] = (byte) (length >> 8);
		web[refs[0]++] = (byte) length;

		// Add the file address in the webpg space
		web[refs[0]++] = (byte) (refs[1] >> 24);
		web[refs[0]++] = (byte) (refs[1] >> 16);
		web[refs[0]++] = (byte) (refs[1] >> 8);
		web[refs[0]++] = (byte) refs[1];

		// add file type code
		String ext = FilenameUtils.getExtension(name);
		// Every inserted name must have an extension GetFileType knows (cgi, js, htm), or this
		// dereference fails.
		web[refs[0]++] = (byte) GetFileType(ext).value;
		refs[0] += 3;

		// padding
		int pad = 0;
		if ("auth.htm".equals(name)) {
			// The extra padding lets the device grow these pages beyond their stored text: 27
			// bytes for auth.htm and 110 for _pw.htm.
			pad = length + 27;
		}
		if ("_pw.htm".equals(name)) { // password entry
			pad = length + 110; // add some padding to increase buffer size for password entry
		}
		// Add padding
		web[refs[0]++] = (byte) (pad >> 24);
		web[refs[0]++] = (byte) (pad >> 16);
		web[refs[0]++] = (byte) (pad >> 8);
		web[refs[0]++] = (byte) pad;

		// this is the filenname
		for (char c : name.toCharArray()) {
			web[refs[1]++] = (byte) c;
		}
		// 0 terminated
		web[refs[1]++] = 0;
		// contents
		for (char c : content.toCharArray()) {
			// Inserted files get a trailing zero after their contents. That byte is not counted in
			// the stored length.
			web[refs[1]++] = (byte) c;
		}
		// 0 terminated
		web[refs[1]++] = 0;
	}
}
