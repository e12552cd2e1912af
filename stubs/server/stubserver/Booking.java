// Stand-in for the booking web service's bookings: one taxi booking as the replacement server
// keeps it in memory, with its status, timestamps, assigned taxi and driver position.
package stubserver;

import com.google.gson.JsonObject;

final class Booking {
	long id;
	int userId;
	String status = "01";
	String callDatetime = "", bookingDatetime = "", confirmedDatetime = "", onSiteDatetime = "", onBoardDatetime = "";
	int waitingForDriver = -1;
	String number = "", streetType = "", street = "", city = "";
	int zipcode;
	String poiDesignation = "", poiPrecision = "", destination = "", message = "";
	String firstname = "", lastname = "", clientReference = "", specificIds = "";
	double depLat, depLng, destLat, destLng, driverLat, driverLng;
	String cabId = "", driverCode = "", brandCar = "", modelCar = "", colorCar = "";

	boolean isOver() {
		return status.equals("SU") || status.equals("A2") || status.equals("31") || status.startsWith("8")
				|| status.startsWith("Z");
	}

	JsonObject toJson() {
		JsonObject b = new JsonObject();
		b.addProperty("id", id);
		b.addProperty("bookingAxygestId", id);
		b.addProperty("userId", userId);
		b.addProperty("status", status);
		b.addProperty("callDatetime", callDatetime);
		b.addProperty("bookingDatetime", bookingDatetime);
		b.addProperty("bookingConfirmedDatetime", confirmedDatetime);
		b.addProperty("onSiteDatetime", onSiteDatetime);
		b.addProperty("onBoardDatetime", onBoardDatetime);
		b.addProperty("driverArrivalTime", "");
		b.addProperty("waitingForDriver", waitingForDriver);
		b.addProperty("number", number);
		b.addProperty("streetType", streetType);
		b.addProperty("street", street);
		b.addProperty("city", city);
		b.addProperty("zipcode", zipcode);
		b.addProperty("poi_designation", poiDesignation);
		b.addProperty("poi_precision", poiPrecision);
		b.addProperty("destination", destination);
		b.addProperty("usr_message", message);
		b.addProperty("usr_firstname", firstname);
		b.addProperty("usr_lastname", lastname);
		b.addProperty("client_reference", clientReference);
		b.addProperty("specificIds", specificIds);
		b.addProperty("driverCode", driverCode);
		b.addProperty("brandCar", brandCar);
		b.addProperty("modelCar", modelCar);
		b.addProperty("colorCar", colorCar);
		b.addProperty("driverLat", driverLat);
		b.addProperty("driverLng", driverLng);
		b.addProperty("depLatitude", depLat);
		b.addProperty("depLongitude", depLng);
		return b;
	}
}
