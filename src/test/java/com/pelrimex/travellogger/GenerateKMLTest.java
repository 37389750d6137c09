/*
 * Drives GenerateKML without an activity: each test sets the fSpeed field, then calls writeKML
 * with longitude, latitude and a placemark number. It then reads the log file or the zipped KMZ
 * that is left behind. The path fields read here are static, so a test captures a path before
 * CloseKML, which clears KML_FILE_NAME.
 */
package com.pelrimex.travellogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The rules the logging jobs rest on: distance, placemark content and a closed document.
 */
@RunWith(RobolectricTestRunner.class)
public class GenerateKMLTest {
	/**
	 * JUnit builds a fresh instance for each test, but the static path fields of GenerateKML are
	 * shared across tests.
	 */
	private final GenerateKML kml = new GenerateKML(RuntimeEnvironment.getApplication());

	@Test
	public void distanceAddsUpOnlyWhileMoving() throws Exception {
		kml.fSpeed = 10;
		kml.writeKML(127.000, 37.000, 0);
		kml.fSpeed = 0;
		kml.writeKML(127.001, 37.000, 1);
		// The second location arrives at speed 0, so its step of about 89 m east (0.001° of
		// longitude at 37°) is not added to the total.
		assertEquals(0, kml.dTotal_distance, 0);
		kml.fSpeed = 10;
		kml.writeKML(127.001, 37.001, 2);
		float[] metres = new float[1];
		// The expected step starts at 127.001, the stopped location, so a location at speed 0
		// still becomes the point the next step is measured from.
		Location.distanceBetween(37.000, 127.001, 37.001, 127.001, metres);
		assertEquals(metres[0], kml.dTotal_distance, 0.001);
	}

	@Test
	public void firstPlacemarkHasSpeedInKmhAndEmptyLine() throws Exception {
		kml.fSpeed = 10;
		kml.writeKML(127.0, 37.0, 0);
		String log = new String(Files.readAllBytes(Paths.get(GenerateKML.KML_FILEPATH_FILENAME)), StandardCharsets.UTF_8);
		// fSpeed is taken as metres per second: 10 m/s × 3.6 = 36.00 km/h, printed with two
		// decimals.
		assertTrue(log.contains("<name>P-0</name>") && log.contains("Speed = 36.00km/h"));
		// The first placemark's LineString holds no coordinate line yet; lines end in CRLF and are
		// indented with tabs.
		assertTrue(log.contains("<LineString>\r\n\t\t\t\t<coordinates>\r\n\t\t\t\t</coordinates>"));
	}

	@Test
	public void closedKmzHoldsWellFormedDocument() throws Exception {
		// fSpeed stays at its default here; only the count of placemarks is checked.
		kml.writeKML(127.000, 37.000, 0);
		kml.writeKML(127.001, 37.001, 1);
		// The KMZ path is captured before CloseKML, since closing resets the static naming, as
		// KML_FILE_NAME becoming null shows.
		String kmz = GenerateKML.KMZ_FILEPATH_FILENAME;
		kml.CloseKML();
		assertNull(GenerateKML.KML_FILE_NAME);
		try (ZipFile zip = new ZipFile(kmz)) {
			// The first archive entry must parse as XML, which fails if any tag is left open; each
			// writeKML call adds one Placemark.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(zip.getInputStream(zip.entries().nextElement()));
			assertEquals("kml", document.getDocumentElement().getNodeName());
			assertEquals(2, document.getElementsByTagName("Placemark").getLength());
		}
	}
}
