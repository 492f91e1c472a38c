/*
 * Models a store response parsed by Gson, with nested Result, Product and Status objects whose
 * field names follow the JSON keys. validate walks the tree after parsing and throws
 * InvalidDataException naming the first missing field by its dotted path. Which fields are
 * required depends on the top-level method, and products and receipts are required only when the
 * result code is 0.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.Locale;

class JSONResponse {
	/**
	 * Returned by Result.code when the code text is missing or not an integer.
	 */
	public static final int INVALID_DATA_CODE = -1;
	private String api_version;
	private String identifier;
	private String method;
	private Result result;

	public String apiVersion() { return api_version; }
	public String requestID() { return identifier; }
	public String method() { return method; }
	public Result result() { return result; }

	public void validate() throws InvalidDataException {
		notNull(api_version, null, "api_version");
		notNull(identifier, null, "identifier");
		notNull(method, null, "method");
		notNull(result, null, "result");
		// Runs after the notNull check on method, since the nested checks call method.equals on
		// it.
		result.validate(method, "result");
	}

	public static class Status {
		private String code;
		private String message;

		public String code() { return code; }
		public String message() { return message; }

		public void validate(String method, String parentName) throws InvalidDataException {
			notNull(code, parentName, "code");
			notNull(message, parentName, "message");
		}
	}

	public static class Product {
		private String id;
		private String name;
		private String kind;
		private String price;
		private int validity;
		private Status status;

		public String id() { return id; }
		public String name() { return name; }
		public String kind() { return kind; }
		public String price() { return price; }
		public int validity() { return validity; }
		public Status status() { return status; }

		/**
		 * Requirements: id always; name and price for request_product_info; kind for
		 * request_product_info and request_purchase_history; status, with its code and message,
		 * for change_product_properties.
		 */
		public void validate(String method, String parentName) throws InvalidDataException {
			notNull(id, parentName, "id");
			boolean isRequestProductInfo = method.equals("request_product_info");
			boolean isRequestPurchaseHistory = method.equals("request_purchase_history");
			boolean isChangeProductProperties = method.equals("change_product_properties");
			if (isRequestProductInfo) {
				notNull(name, parentName, "name");
				notNull(price, parentName, "price");
			}
			if (isChangeProductProperties) {
				notNull(status, parentName, "status");
				status.validate(method, concat(parentName, "status"));
			}
			if (isRequestProductInfo || isRequestPurchaseHistory)
				notNull(kind, parentName, "kind");
		}
	}

	public static class Result {
		private String code;
		private String message;
		private String txid;
		private String receipt;
		private Product[] product;

		/**
		 * Parses the string on every call, so "0" gives 0, while "E01" or null gives -1.
		 */
		public int code() {
			int c = INVALID_DATA_CODE;
			if (code != null)
			{
				try { c = Integer.parseInt(code); }
				catch (NumberFormatException e) { }
			}
			return c;
		}
		public String message() { return message; }
		public String txID() { return txid; }
		public String receipt() { return receipt; }
		public Product[] products() { return product; }

		public void validate(String method, String parentName) throws InvalidDataException {
			notNull(code, parentName, "code");
			// Receipt, txid and products are required only on success; an error response needs
			// just a code.
			if (code() == 0) {
				if (method.equals("purchase")) {
					notNull(receipt, parentName, "receipt");
					notNull(txid, parentName, "txid");
				}
				notNull(product, parentName, "product");
				for (int i = 0, len = product.length; i < len; ++i) {
					Product p = product[i];
					// Builds the path used in error messages. For example, index 2 gives
					// result.product[2], and a product missing status reports
					// result.product[2].status == null.
					String n = String.format(Locale.ENGLISH, "%s[%d]", concat(parentName, "product"), i);
					// parentName is null here because n already holds the full path.
					notNull(p, null, n);
					p.validate(method, n);
				}
			}
		}
	}

	public static class InvalidDataException extends Exception {
		private static final long serialVersionUID = 313459386464264321L;

		public InvalidDataException() { super(); }
		public InvalidDataException(String message) { super(message); }
	}

	private static void notNull(Object value, String parentName, String name) throws InvalidDataException {
		if (value == null) {
			String m = String.format("%s == null", concat(parentName, name));
			throw new InvalidDataException(m);
		}
	}

	/**
	 * Top-level fields have no parent, so they appear by name alone: concat(null, "method") gives
	 * method.
	 */
	private static String concat(String parentName, String name) {
		return parentName != null ? parentName + "." + name : name;
	}
}
