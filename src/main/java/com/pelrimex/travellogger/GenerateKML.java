/*
 * Writes a GPS track to a KML file on external storage, one Placemark per fix, and on close zips
 * it into a KMZ and deletes the KML. The first writeKML call, with count 0, creates a new file
 * named by timestamp and writes the header. Each later call appends a placemark and adds to the
 * running distance. CloseKML appends the footer, zips and deletes. The path and name fields are
 * static, so every instance shares them. before_lat and before_lng carry the previous fix from one
 * call to the next, and the caller must set fSpeed, dAltitude and fAccuracy before each writeKML.
 */
package com.pelrimex.travellogger;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class GenerateKML {
	public  static final String  SAVEFILEPATH   = "TravelLog.kml";
	public  static final String  KMZ_EXTENSION  = "_TravelLog.kmz";
	/**
	 * Evaluated once, when the class loads, from the external storage directory.
	 */
	public  static final String  STRSAVEPATH    = Environment.getExternalStorageDirectory()+"/TravelLogger/log/";
	/**
	 * These four are filled in by the count 0 branch of writeKML. CloseKML clears only
	 * KML_FILE_NAME, so the two full paths stay valid for zipping.
	 */
	public  static  String  KML_FILE_NAME       = null;
	public  static  String  KML_START_TIME_STRING   = null;
	
	public  static  String  KML_FILEPATH_FILENAME    = null;
	public  static  String  KMZ_FILEPATH_FILENAME    = null;
	
	static final String tag = "TravelLogger_WriteKML";	
	private Context mContext;
	
    /**
     * The previous fix. add_body_kml updates it at its end, and calc_distance and the next
     * add_body_kml read it.
     */
    double before_lat;
    double before_lng;
    /**
     * Set from the current Location by the caller before writeKML; add_body_kml prints them in the
     * placemark description.
     */
    double dAltitude ;
    float  fAccuracy;    
    float  fSpeed;    
    /**
     * In metres, because Location.distanceTo returns metres; zeroed after the first placemark of
     * each file.
     */
    double dTotal_distance;
    double dBetween_distance;
   
    /**
     * Two reusable Location objects, overwritten on every calc_distance call instead of being
     * allocated per fix.
     */
    Location locationA = new Location("point A");
    Location locationB = new Location("point B");
	   
    StringBuilder sb;
    ZipUtils zipper;
    
    GenerateKML(Context context) {
    	mContext = context;
    }
    
	/**
	 * count 0 starts a new file and write mode; any other count appends to the file named by
	 * KML_FILE_NAME, so a count 0 call must come first.
	 */
	public void writeKML(double lng, double lat, int count) throws IOException { 
        sb = new StringBuilder(512);         
        
		if (count == 0) {
			File  filedir = new File(STRSAVEPATH);
	        Calendar cal = Calendar.getInstance(Locale.KOREA);
	
			if(!filedir.exists()){
				filedir.mkdirs();
			}
			// Builds the start time as year_MM_DD_HHmmss. Calendar.MONTH is zero-based, hence the
			// +1, and %02d pads, so month index 2 becomes "03" and a minute of 5 becomes "05".
			sb.append( cal.get( Calendar.YEAR ) + "_")
			.append( String.format("%02d",cal.get( Calendar.MONTH )+1) + "_" )
			.append( String.format("%02d",cal.get( Calendar.DATE )) + "_" )
			.append( String.format("%02d",cal.get( Calendar.HOUR_OF_DAY ))  )
			.append( String.format("%02d",cal.get( Calendar.MINUTE )) )
			.append( String.format("%02d",cal.get( Calendar.SECOND )) )
			;
		
			// Saved before the suffix is added. It is used alone for the KMZ name and for the
			// document name in the header.
			KML_START_TIME_STRING = sb.toString(); 		
			sb.append("_TravelLog.kml") ;
			KML_FILE_NAME = sb.toString();
			KMZ_FILEPATH_FILENAME = STRSAVEPATH+KML_START_TIME_STRING+KMZ_EXTENSION;
			KML_FILEPATH_FILENAME = STRSAVEPATH+KML_FILE_NAME;
			Toast.makeText(mContext,"save : "+KMZ_FILEPATH_FILENAME, Toast.LENGTH_LONG).show();
	    	
			// This FileWriter does not append, so a file of the same name is truncated.
			File file = new File(STRSAVEPATH, KML_FILE_NAME); 
			FileWriter fw = new FileWriter(file);        
			BufferedWriter out = new BufferedWriter(fw);
			try {
			    // The header must come first because it opens the kml, Document and Folder
			    // elements that the placemarks sit inside.
			    write_header_kml(out);
			    add_body_kml(out,lng, lat, count);
			    out.flush();
			} finally {
				out.close();
			}
			
			// The first fix has no previous point, so the running total starts from zero here.
			dTotal_distance = 0;
        }
        else
        {
        	File file = new File(STRSAVEPATH, KML_FILE_NAME); 
        	// The true flag opens in append mode, so the new placemark goes after everything
        	// written so far.
        	FileWriter fw = new FileWriter(file, true);        
            BufferedWriter out = new BufferedWriter(fw);
            try {
	            // Must run before add_body_kml, which overwrites before_lat and before_lng with
	            // this fix; in the other order the measured segment would always be zero.
	            calc_distance(lng,lat);
	            add_body_kml(out,lng,lat,count);   	    
		      	out.flush();
            } finally {
	   	       	out.close();
            }
        }
	}

    /**
     * Adds the segment from the previous fix only when the reported speed is above zero.
     * add_body_kml still moves the previous point, so a skipped segment is never counted later.
     */
    public void calc_distance(double lng, double lat) {
    	if(fSpeed > 0) {
	    	locationA.setLatitude(before_lat);
	    	locationA.setLongitude(before_lng);
	    	
	    	locationB.setLatitude(lat);
	    	locationB.setLongitude(lng);    	
	    	
	    	dBetween_distance = locationA.distanceTo(locationB);	    	
	    	dTotal_distance += dBetween_distance;
	    	Log.d(tag,"distance : "+dBetween_distance+" total distance : "+dTotal_distance);    		
    	}
    }

	/**
	 * Finishes the file started by writeKML: appends the footer, zips to KMZ, deletes the KML and
	 * shows the KMZ path. The File is built before KML_FILE_NAME is cleared, so the clearing does
	 * not affect this write.
	 */
	public void CloseKML() throws Exception {

       	File file = new File(STRSAVEPATH, KML_FILE_NAME);    
		FileWriter fw = new FileWriter(file, true);        
        BufferedWriter out = new BufferedWriter(fw);            
        KML_FILE_NAME = null;
        try {
			write_footer_kml(out);
	      	out.flush();
        } finally {
	   	    out.close();
        }
   	    
   	    // Uses the static full paths, which are still set after KML_FILE_NAME is cleared.
   	    convert_KMLtoKMZ();
   	    
   	    // Runs only after zipping has returned without throwing, so the KMZ already holds the
   	    // content.
   	    File delete_file = new File(KML_FILEPATH_FILENAME);
   	    delete_file.delete();
   	    
		Toast.makeText(mContext,"save : "+KMZ_FILEPATH_FILENAME, Toast.LENGTH_LONG).show();

   	 	Log.d(tag,"total distance : "+dTotal_distance);
    }
    
	/**
	 * Leaves Document and Folder open. write_footer_kml closes them, so the two must stay in step.
	 */
	public void write_header_kml( BufferedWriter out ) throws IOException  {
		   	 sb = new StringBuilder(512);
		   	 out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		   	 out.write( "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\r\n");
	   	
		   	 out.write( "    <Document>\r\n");
		   
		   	 out.write( "    <atom:author>\r\n");
		   	 out.write( "        <atom:name>Example Author</atom:name>\r\n");
		   	 out.write( "    </atom:author>\r\n");
		   	 
		   	 // The document name embeds KML_START_TIME_STRING, which writeKML sets just before
		   	 // calling this method.
		   	 sb.append( "    <name><![CDATA[Travel Logger Log (");  sb.append(KML_START_TIME_STRING); sb.append(")]]></name>\r\n");
		     out.write( sb.toString() );
		     out.write( "    <description><![CDATA[Travel Logging file]]></description>\r\n\r\n");
		     								 
		     // Placemarks refer to trackerStyle by its id; the track style is defined but not used
		     // by add_body_kml.
		     out.write( "    <Style id=\"track\">\r\n"); /*  동선에 대한 Style */	  	   
		     out.write( "        <LineStyle>\r\n");  
		     out.write( "            <color>ff0000ff</color>\r\n");  /*aabbggrr*/
		     out.write( "            <width>2</width>\r\n");  
		     out.write( "        </LineStyle>\r\n");  
		     out.write( "    </Style>\r\n");  

		     out.write( "    <Style id=\"trackerStyle\">\r\n");  
		     out.write( "        <IconStyle id=\"trackerIconStyle\">\r\n");  
		     out.write( "            <color>ff0000ff</color>\r\n"); 
		     out.write( "            <scale>0.4</scale>\r\n");
		     out.write( "            <Icon>\r\n");
		     
		     /*Google Map에서 제공하는 아이콘을 이용할 수 있음.*/
		     /*http://maps.google.com/mapfiles/kml/paddle/grn-circle.png 등등...*/
		     out.write( "                <href>http://maps.google.com/mapfiles/kml/pal4/icon56.png</href>\r\n");
		     out.write( "                <x>32</x>\r\n");  
		     out.write( "                <y>128</y>\r\n");  
		     out.write( "                <w>32</w>\r\n");  
		     out.write( "                <h>32</h>\r\n");
		     out.write( "             </Icon>\r\n");
		     out.write( "        </IconStyle>\r\n" );
		     
		     out.write( "        <LabelStyle id=\"trackerLabelStyle\">\r\n" );
		     out.write( "            <color>00ffffff</color>\r\n" ); /* 글자 색상 - aabbggrr(투명) */
		     out.write( "        </LabelStyle>\r\n" );
		     
		     
		     out.write( "        <LineStyle>\r\n");  
		     out.write( "            <color>ff0000ff</color>\r\n");  /*aabbggrr*/
		     out.write( "            <width>2</width>\r\n");  
		     out.write( "        </LineStyle>\r\n");
		     
		     out.write( "    </Style>\r\n\r\n");
			 
		   	 
			 // This Folder holds every placemark and stays open until the footer.
			 out.write("<Folder>\r\n");
			 out.write("<name>Travel Log </name>\r\n");
			 out.write("<open>1</open>\r\n");
	}
 
	/**
	 * Closes the elements in the reverse order of the header: Folder, then Document, then kml.
	 */
	public void write_footer_kml( BufferedWriter out  ) throws IOException  {
		out.write( "</Folder>\r\n");
		out.write( "</Document>\r\n");
		out.write( "</kml>\r\n" );
        
	}

	/**
	 * Each Placemark holds a Point and a two-point LineString from the previous fix. With count 0
	 * the LineString is left empty. fSpeed, dAltitude and fAccuracy must be set by the caller
	 * before this call.
	 */
	public void add_body_kml( BufferedWriter out, double lng, double lat, int count ) throws IOException  {

		sb = new StringBuilder(1024);
			
		sb.append( "\r\n\t<Placemark>\r\n" );
		sb.append( "\t\t<name>P-");sb.append(count);sb.append("</name>\r\n" );
		sb.append( "\t\t<description> lat = ");sb.append(String.format("%.6f", lat)); sb.append("\r\n\t\t\t\tlong = ");sb.append(String.format("%.6f", lng));
		// Location speed is in metres per second, so multiplying by 3.6 gives km/h; 10 m/s prints
		// as "36.00".
		sb.append("\r\n\t\t\t\tSpeed = ");sb.append(String.format("%1.2f", fSpeed*3.6));
		sb.append("km/h\r\n");
		sb.append( "\t\t\t\tAltitude = ");sb.append(String.format("%1.2f", dAltitude));
		sb.append("m\r\n");
		sb.append( "\t\t\t\tAccuracy = ");sb.append(fAccuracy);sb.append("m");
		sb.append("\r\n");
		sb.append( "\t\t</description>\r\n" );

        sb.append("\t\t<styleUrl>#trackerStyle</styleUrl>\r\n");
		sb.append( "\t\t<MultiGeometry>\r\n" );
		
		sb.append( "\t\t\t<Point>\r\n" );
		// KML coordinates are longitude, latitude, altitude, and altitude is always written as 0
		// here even though the real altitude appears in the description.
		sb.append( "\t\t\t\t<coordinates>");sb.append(lng);sb.append(",");sb.append(lat);sb.append(",");sb.append("0");sb.append("</coordinates>\r\n" );
		sb.append( "\t\t\t</Point>\r\n" );
		
		sb.append( "\t\t\t<LineString>\r\n" );

		sb.append( "\t\t\t\t<coordinates>\r\n" );
		// From the second fix on, the LineString joins the previous fix to this one, so the
		// placemarks together draw the track.
		if( count > 0 )
		{
			sb.append("\t\t\t\t\t\t");sb.append(before_lng);sb.append(",");sb.append(before_lat);sb.append(",");sb.append("0");
			sb.append("\r\n\t\t\t\t\t\t");sb.append(lng);sb.append(",");sb.append(lat);sb.append(",");sb.append("0\r\n");
		}
		sb.append( "\t\t\t\t</coordinates>\r\n" );
			
		sb.append( "\t\t\t</LineString>\r\n" );
		    
		sb.append( "\t\t</MultiGeometry>\r\n" );
		sb.append( "\t</Placemark>\r\n" );
		    
		out.write( sb.toString() );
		// Updated only after the text is written, so the segment above used the old point.
		before_lng = lng; 
		before_lat = lat;
	}	

	public void flush_kml( BufferedWriter out ) throws IOException{ 
		out.flush();
	}
	
	public void convert_KMLtoKMZ() throws Exception {

		// Zips the KML path into the KMZ path, both set when the file was started.
		ZipUtils.zip(KML_FILEPATH_FILENAME,KMZ_FILEPATH_FILENAME);
	}

}
