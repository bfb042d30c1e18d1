/*
 * Turns service media files into catalogue import data. The interface's accessors supply each
 * clip's name, MD5, media path, size and parameters, which getAsJsonClip reads to build one JSON
 * clip. Both generateCatDVXML methods build a catdv XML document. The file-based overload resolves
 * the output directory, opens the file and passes the writer to the Writer overload, which builds
 * a DOM tree for all files and serializes it in one pass.
 */
package telvabex.plugins.service;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public interface ServiceMediaFile {
	
	String getIdentifier();
	int getClipID();
	int getSourceMediaID();
	String getMappableID();

	String getMediaPath();
	File getMediaFile();
	Path getMediaFilePath();
	boolean fileExists();
	void setFileLastModified(long dateInMillis);

	String getMD5();
	long getFileSize();
	String getClipName();

	boolean isClipNotFound();
	boolean isClipExcluded();
	boolean isClipDuplicate();
	boolean isMissingMediaPath();
	ServiceMediaParameters getParams();

	/**
	 * Produces {"name", optional "md5", "media": {optional "fileSize", "filePath", "metadata"}},
	 * with metadata taken from the parameters' JSON form.
	 */
	static JSONObject getAsJsonClip(ServiceMediaFile serviceMediaFile) {
		JSONObject jsonClip = new JSONObject();
		jsonClip.put("name", serviceMediaFile.getClipName());
		// A null or empty MD5 leaves the key out rather than writing an empty value.
		if (serviceMediaFile.getMD5() != null && !serviceMediaFile.getMD5().isEmpty()) {
			jsonClip.put("md5", serviceMediaFile.getMD5());
		}

		JSONObject media = new JSONObject();
		// Zero or negative sizes are treated as unknown and omitted, so a size of 0 gives no
		// "fileSize" key.
		if (serviceMediaFile.getFileSize() > 0) {
			media.put("fileSize", serviceMediaFile.getFileSize());
		}
		media.put("filePath", serviceMediaFile.getMediaPath());
		media.put("metadata", serviceMediaFile.getParams().toJSONObject());

		jsonClip.put("media", media);
		return jsonClip;
	}

	public static void generateCatDVXML(List<ServiceMediaFile> serviceMediaFiles, String fileName, String outputDir) throws Exception {
		// A null or empty directory falls back to the working directory, e.g. fileName "batch"
		// writes ./batch.xml using the platform separator from Util.
		if (outputDir == null || outputDir.isEmpty()) {
			outputDir = ".";
		}

		// Checked before opening the writer, so a missing directory raises ServiceException
		// instead of an I/O error from FileWriter.
		if (!Files.exists(Paths.get(outputDir))) {
			throw new ServiceException("Output directory does not exist.");
		}

		// try-with-resources closes the file writer after the XML is written, including when
		// generation throws.
		try (FileWriter fileWriter = new FileWriter(outputDir + Util.getPathSeparator() + fileName + ".xml")) {
			ServiceMediaFile.generateCatDVXML(serviceMediaFiles, fileWriter, true);
		}
	}

	public static void generateCatDVXML(List<ServiceMediaFile> serviceMediaFiles, Writer writer, boolean indent) throws Exception {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element catdvElement = doc.createElement("catdv");
		catdvElement.setAttribute("version", "2.0");

		// Each file becomes one clip element under the single catdv root; an empty list still
		// writes an empty catdv element.
		for (ServiceMediaFile serviceMediaFile : serviceMediaFiles) {

			Element clipElement = doc.createElement("clip");
			Element nameElement = doc.createElement("name");
			nameElement.appendChild(doc.createTextNode(serviceMediaFile.getClipName()));
			clipElement.appendChild(nameElement);
			
			if (serviceMediaFile.getMD5() != null && !serviceMediaFile.getMD5().isEmpty()) {
				Element md5Element = doc.createElement("md5");
				md5Element.appendChild(doc.createTextNode(serviceMediaFile.getMD5() ) );
				clipElement.appendChild(md5Element);
			}

			Element mediaElement = doc.createElement("media");			
			Element filePathElement = doc.createElement("filePath");			
			filePathElement.appendChild(doc.createTextNode(serviceMediaFile.getMediaPath()));
			mediaElement.appendChild(filePathElement);
			
			// As with JSON, the size is written only when positive, and it goes in the bytes
			// attribute.
			if (serviceMediaFile.getFileSize() > 0) {
				Element sizeElement = doc.createElement("fileSize");			
				sizeElement.appendChild(doc.createTextNode(""));
				sizeElement.setAttribute("bytes", "" + serviceMediaFile.getFileSize());
				mediaElement.appendChild(sizeElement);
			}

			Element metaDataElement = doc.createElement("metadata");

			// Each parameter becomes a field element keyed by name; every value must be a String,
			// since it is cast for the text node.
			for (Map.Entry<String, Object> paramEntry : serviceMediaFile.getParams().toJSONObject().entrySet()) {
				Element mdFieldElement = doc.createElement("field");			
				mdFieldElement.setAttribute("key", paramEntry.getKey());
				mdFieldElement.appendChild(doc.createTextNode((String)paramEntry.getValue()	));
				metaDataElement.appendChild(mdFieldElement);
			}

			mediaElement.appendChild(metaDataElement);
			clipElement.appendChild(mediaElement);
			catdvElement.appendChild(clipElement);
		}

		doc.appendChild(catdvElement);

		DOMSource domSource = new DOMSource(doc);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();

		// Without indent the transformer keeps its default layout.
		if (indent) {
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
		}

		// The caller's writer is flushed but not closed; the caller owns it.
		BufferedWriter bufferedWriter = new BufferedWriter(writer);
		StreamResult streamResult = new StreamResult(bufferedWriter);
		transformer.transform(domSource, streamResult);
		// Push buffered output through to the caller's writer
		bufferedWriter.flush();
	}

}
