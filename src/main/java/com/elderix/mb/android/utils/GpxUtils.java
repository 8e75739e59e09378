/*
 * Writes a recorded track to a GPX file and returns the file path, or null if anything throws.
 * exportGPX ensures the export directory exists, names the file after the track bean, opens a
 * GpxWriter and writes the header. It then formats one trkpt element per non-null track-segment
 * waypoint, and writes the closing tags, which also closes the stream. A road-book waypoint whose
 * time equals a segment waypoint's time replaces it, so the road-book text reaches the cmt
 * element.
 */
package com.elderix.mb.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elderix.mb.android.AppConfig;
import com.elderix.mb.android.beans.basic.Waypoint_bean;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.LogHolder;
import unnamed.TrackRecord;

public class GpxUtils {
	/**
	 * Replaced by each exportGPX call before it returns, so the returned path is the file just
	 * written.
	 */
	private String exportPath = AppConfig.SD_ROOT_DIR + "export.xml";
	public static final String logTag = "com.elderix";
	public static final String trackInterface = "com.elderix.mb.android.utils.TrackInterface";
	
	
	public String exportGPX(final Context context, final TrackRecord track) {

		GpxWriter mExporter = null;
		try {
			File path = new File(AppConfig.EXPORT_DIR);
			if (!path.exists()) {
				path.mkdir();
				LogHolder.getLogger().d(logTag, "Utils: App Path created on SD as  " + AppConfig.EXPORT_DIR);
			}
			// A track named Ride1 gives GPX_Ride1.gpx; exporting a track with the same name again
			// writes over that file.
			String fileName = "GPX_"+track.getTrackBean().getName() +".gpx";
			exportPath = AppConfig.EXPORT_DIR + fileName;
			
			mExporter = new GpxWriter(exportPath);
			mExporter.startGPXExport();

			ArrayList<Waypoint_bean> wbs = track.getTrackBean().getTrkseg();
			ArrayList<Waypoint_bean> rdwbs = track.getTrackBean().getRoadWps();
			
			// The %f placeholders print six decimals. Locale.US in the format call keeps the
			// decimal point a dot in every device locale, so 30.5 never becomes 30,5.
			String trackptFmt = "\n<trkpt lat=\"%f\" lon=\"%f\">\n<ele>%.2f</ele>\n<time>%s</time>\n"+
					"<speed>%.2f</speed>\n<name>%s</name>\n<cmt>%s</cmt>\n<desc>%s</desc>\n</trkpt>";
			
			for(Waypoint_bean wb :wbs){
				if(wb == null){
					continue;
				}
				
				// prefer the road book waypoint recorded at the same time
				int i = 0;
				for(Waypoint_bean rdwb :rdwbs){
					i++;
					if(rdwb !=null && wb.getTime() == rdwb.getTime()){
						wb = rdwb;
						break;
					}
				}
				String cmt;
				if(!TextUtils.isEmpty(wb.getRoadBook())){
					cmt = wb.getRoadBook() +"\n" +(wb.getComment() == null ? "" : wb.getComment());
				}else{
					cmt = wb.getComment() == null ? "" : wb.getComment();
				}
				
				// Strips one leading and one trailing double quote, so the text "hill" with its
				// quotes becomes hill.
				if(cmt.startsWith("\"")){
					cmt = cmt.substring(1, cmt.length());
				}
				
				if(cmt.endsWith("\"")){
					cmt = cmt.substring(0, cmt.length()-1);
				}
				
				// Dividing the speed by 3.6 turns a km/h figure into m/s, so 36 is written as
				// 10.00. Text fields pass through escapeXml so markup characters cannot break the
				// document.
				String trackpt = String.format(Locale.US, trackptFmt,
						wb.getLatitude(),wb.getLongitude(), wb.getElevation(),
						AppUtils.getGPXformatedTime(wb.getTime()),wb.getSpeed()/3.6f,
						escapeXml(wb.getName()),escapeXml(cmt),escapeXml(wb.getDesc()));
				
				mExporter.addTrkpt(trackpt);
			}

			mExporter.endGPXExport();
		} catch (IOException ex) {
			AppUtils.logStackTrace(ex,logTag);
			FileUtil.closeQuietly(mExporter);
			return null;
		} catch (Exception e) {
			AppUtils.logStackTrace(e,logTag);
			FileUtil.closeQuietly(mExporter);
			return null;
		}

		return exportPath;
	}
	
	/**
	 * A null value gives empty text.
	 */
	private static String escapeXml(String text) {
		// htmlEncode escapes characters such as <, > and & into entities.
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
	
	
	/**
	 * Writes GPX text as raw bytes to a buffered file stream. Call startGPXExport once, addTrkpt
	 * for each point, then endGPXExport, which closes the file.
	 */
	class GpxWriter implements Closeable {
		private static final String xmlDeclaration ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		private static final String gpxOpenTag = 
			"<gpx\n" +
			"version=\"1.0\"\n" +
			"creator=\"爱骑驴\"\n"+
			"xmlns=\"http://www.topografix.com/GPX/1/1\"\n"+
			"xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"\n"+
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"+
			"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd " +
			"http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">\n";
		private static final String metadataBlock = "<metadata>\n<name><![CDATA["+"爱骑驴"+"]]></name>\n<desc><![CDATA[]]></desc>\n</metadata>\n";
		private static final String trackOpenBlock = "<trk>\n<name><![CDATA["+"爱骑驴"+"]]></name>\n<desc><![CDATA[]]></desc>\n<trkseg>";
		private static final String closingTags = "\n</trkseg>\n</trk>\n</gpx>";
		private BufferedOutputStream output;

		/**
		 * Exceptions are only printed here, so output can stay null. The first write then throws
		 * NullPointerException, which exportGPX's general catch turns into a null result.
		 */
		public GpxWriter(String mDestXmlFilename) throws FileNotFoundException {
			try {
				File myFile = new File(mDestXmlFilename);
				myFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(myFile);
				output = new BufferedOutputStream(fOut);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * closes the output stream
		 * 
		 * @throws IOException
		 */
		public void close() throws IOException {
			if (output != null)
				output.close();
		}

		public void startGPXExport() throws IOException {
			// Writes the declaration, gpx root, metadata and an open trk/trkseg in one piece,
			// which addTrkpt then fills.
			String stg = xmlDeclaration+gpxOpenTag+metadataBlock+trackOpenBlock;
			output.write(stg.getBytes());
		}

		public void endGPXExport() throws IOException {
			// Closes the trkseg, trk and gpx elements opened in startGPXExport, then close flushes
			// the buffer to the file.
			output.write(closingTags.getBytes());
			close();
		}

		public void addTrkpt(String trkpt) throws IOException {
			output.write(trkpt.getBytes());
		}
	}
}
