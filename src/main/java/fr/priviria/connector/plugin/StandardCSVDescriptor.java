/*
 * Builds and caches per-type lists of CSV output file mappings, each holding a file name, column
 * definitions, optional custom headers and an optional filter. getCSVFileMappings either parses
 * every sheet of a configured xlsx workbook once, filling the cache for all types the sheets list,
 * or builds one-definition mappings from the type's mapping properties. The cache and the
 * isXlsxMappingRead flag are shared state: the overridden list, field and nested-field methods add
 * workbook-derived values only after getCSVFileMappings has read the workbook.
 */
package fr.priviria.connector.plugin;

import fr.priviria.tools.etl.ETLDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <p>StandardCSVDescriptor class.</p>
 *
 */
public class StandardCSVDescriptor extends ETLDescriptor  {


	/**
	 * Keyed by type. Workbook entries use the sheet's TYPE names with ':' replaced by '_'.
	 * Property entries use the type exactly as requested.
	 */
	private Map<String, List<CSVFileMapping>> cache = new HashMap<>();

	private static Log logger = LogFactory.getLog(StandardCSVDescriptor.class);
	
	private String xlsxMapping;
	
	/**
	 * Set only after readXlsMapping returns, so the workbook is parsed at most once per instance;
	 * if reading throws, the flag stays false and the next call reads again.
	 */
	private boolean isXlsxMappingRead = false;
	

	/**
	 * <p>Constructor for StandardCSVDescriptor.</p>
	 *
	 * @param mappings a {@link java.util.Properties} object.
	 */
	public StandardCSVDescriptor(Properties mappings) {
		super(mappings, "mapping.csv.");
		xlsxMapping = mappings.getProperty("connector.csv.xlsxMapping");
	}

	/**
	 * Non-static so getPath and getCSVFormat can read the enclosing descriptor's mappings
	 * properties.
	 */
	public class CSVFileMapping {

		private String fileName;

		private String filter;

		
		private List<List<String>> columnsDefinitions;	
		
		
		private List<List<String>> customHeaders;
		

		public CSVFileMapping(String fileName, List<List<String>> columnsDefinitions) {
			super();
			this.fileName = fileName;
			this.columnsDefinitions = columnsDefinitions;
		}

		
		
		
		public CSVFileMapping(String fileName, List<List<String>> customHeaders, List<List<String>> columnsDefinitions, String filter) {
			super();
			this.fileName = fileName;
			this.filter = filter;
			this.columnsDefinitions = columnsDefinitions;
			this.customHeaders = customHeaders;
		}




		public void setFileName(String fileName) {
			this.fileName = fileName;
		}


		public String getFileName() {
			return fileName;
		}



		/**
		 * For example, connector.dest.path "/data" and fileName "product" give
		 * "/data/csv/~product.csv".
		 */
		public String getPath() {
			StringBuilder ret = new StringBuilder();
			ret.append(mappings.getProperty("connector.dest.path"));
			ret.append("/csv/");
			ret.append("~");
			ret.append(fileName);
			ret.append(".csv");
			return ret.toString();
		}

		/**
		 * Flattens every column definition row, in order, into one list; used to collect fields
		 * rather than to write headers.
		 */
		public List<String> getAllColumns() {
			List<String> fields = new LinkedList<>();
			for(List<String> columnsDefinition : columnsDefinitions) {
				fields.addAll(columnsDefinition);
			}
			return fields;
		}
		
		/**
		 * Passes each field with its zero-based position to the inherited cleanHeaderName.
		 */
		private List<String> getHeaders(List<String> fields) {
			List<String> ret = new LinkedList<>();
			int count = 0;
			for (String csvField : fields) {
				ret.add(cleanHeaderName(csvField, count++));
			}
			return ret;
		}

	

		public CSVFormat getCSVFormat() {

			// The default quotes every value and separates with ';'. "NoQuoteFormat" disables
			// quoting and escapes with a backslash. Any other non-empty value is looked up as a
			// predefined Commons CSV format name, and CSVFormat.valueOf throws
			// IllegalArgumentException for an unknown name.
			CSVFormat ret = CSVFormat.EXCEL.withQuoteMode(QuoteMode.ALL).withDelimiter(';');
			String format = mappings.getProperty("connector.csv.format");
			if ("NoQuoteFormat".equals(format)) {
				ret = CSVFormat.EXCEL.withEscape('\\').withQuoteMode(QuoteMode.NONE).withDelimiter(';');
			}else if ((format != null) && !format.isEmpty()) {
				ret = CSVFormat.valueOf(format);	
			} 
			
			// Headers come only from the first column definition, so an empty columnsDefinitions
			// list throws here; customHeaders are not used.
			return ret.withHeader(getHeaders(getColumnsDefinitions().get(0)).toArray(new String[0]));
		}

		
		
		public List<List<String>> getColumnsDefinitions() {
			return columnsDefinitions;
		}




		public List<List<String>> getCustomHeaders() {
			return customHeaders;
		}




		public String getFilter() {
			return filter;
		}




		@Override
		public String toString() {
			return "CSVFileMapping [fileName=" + fileName + ", columnsDefinitions=" + columnsDefinitions
					+ ", customHeaders=" + customHeaders + "]";
		}
		
	}
	
	
	/**
	 * <p>Returns the CSV file mappings for a type, read from the xlsx mapping file when one is configured.</p>
	 *
	 * @param type a {@link java.lang.String} object.
	 * @return a {@link java.util.List} object.
	 * @throws java.io.IOException if any.
	 */
	public List<CSVFileMapping> getCSVFileMappings(String type) throws IOException {
		
		// A cached list, even an empty one, is returned without reading properties or the workbook
		// again.
		if(cache.containsKey(type)) {
			return cache.get(type);
		}
		
		if((xlsxMapping != null) && !xlsxMapping.isEmpty()) {
			if(!isXlsxMappingRead) {
				logger.debug("Read mapping from xls: "+xlsxMapping);
				readXlsMapping();
				isXlsxMappingRead = true;
			}
		} else {
			List<CSVFileMapping> ret = new ArrayList<>();
			
			// Probes keys type, type.1 … type.9 and skips missing ones rather than stopping. For
			// example, type "bcpg:product" with only "bcpg:product.2" defined yields file name
			// "bcpg_product_2".
			for(int i=0;i<10;i++) {
				String key = type;
				if(i>0) {
					key += "."+i;
				}
				if(getMapping(key) != null){
					List<String> fields = Arrays.asList(split(getMapping(key)));
					String fileName = key.replace(".", "_").replace(":", "_");
					// The camel-case ".fileName" key takes precedence when both spellings are set.
					if ((getMapping(key + ".fileName") != null) || (getMapping(key + ".filename") != null)) {
						fileName = getMapping(key + ".fileName") != null ? getMapping(key + ".fileName") : getMapping(key + ".filename");
					}
					// Wrapping fields in a list gives each property mapping exactly one column
					// definition and no headers or filter.
					ret.add(new CSVFileMapping(fileName, Arrays.asList(fields)));
				}
			}
			
			cache.put(type, ret);
			
		} 
		
		// In workbook mode this is null when no sheet lists the requested type.
		return cache.get(type);

	}

	
	/**
	 * Each sheet describes one file named after the sheet. Row 0 needs "TYPE" in column A and
	 * comma-separated types in column B. Later rows are read until a row or its first cell is
	 * missing. COLUMNS rows add a column definition, HEADER rows add a header row, FILTER takes
	 * column B, and other labels are skipped.
	 */
	private void readXlsMapping() throws IOException {
		
		try(FileInputStream in =new FileInputStream(new File(xlsxMapping)); XSSFWorkbook workbook = new XSSFWorkbook(in)){

			// Evaluating cells makes formula cells yield their computed value instead of the
			// formula text.
			FormulaEvaluator evaluator = 
					workbook.getCreationHelper().createFormulaEvaluator();
		

			for(int i=0; i<workbook.getNumberOfSheets(); i++) { 

				XSSFSheet sheet=workbook.getSheetAt(i); 

				String fileName = sheet.getSheetName();
				int rownum = 0;
				XSSFRow headerRow = sheet.getRow(rownum++);
				if((headerRow != null) && (headerRow.getCell(0) != null) && "TYPE".equals(headerRow.getCell(0).getStringCellValue())) {
	
					// For example, "bcpg:product,bcpg:raw" becomes the keys "bcpg_product" and
					// "bcpg_raw".
					String[] xlsxTypes = headerRow.getCell(1).getStringCellValue().replace(":", "_").split(",");
					String filter = null;
					List<List<String>> columns = new LinkedList<>();
					List<List<String>> headers = new LinkedList<>();

					while ((sheet.getRow(rownum)!= null) && (sheet.getRow(rownum).getCell(0) != null)) {
						headerRow = sheet.getRow(rownum);
	
	
						if ("COLUMNS".equals(headerRow.getCell(0).getStringCellValue()) ||
								"HEADER".equals(headerRow.getCell(0).getStringCellValue())) {
							List<String> fields = new LinkedList<>();

							// Starts at 1 to skip the label cell; getLastCellNum is one past the
							// last index. Numeric cells become double strings such as "3.0". Empty
							// and other-typed values are dropped, so later values shift left.
							for(int j=1; j<headerRow.getLastCellNum(); j++) { 

								if(headerRow.getCell(j) != null) {

									CellValue cell = evaluator.evaluate(headerRow.getCell(j));

									if(cell!=null) {

										String cellValue = null;
										if(cell.getCellType() == CellType.STRING) {
											cellValue = cell.getStringValue();
										} else if(cell.getCellType() == CellType.NUMERIC){
											cellValue = String.valueOf(cell.getNumberValue());
										} else {
											logger.info("UNKNOW TYPE:"+ cell.getCellType());
										}
										
										if(cellValue!=null  && !cellValue.isEmpty()) {
											fields.add(cellValue);
										}
									}
								} 
							}
							
							if("COLUMNS".equals(headerRow.getCell(0).getStringCellValue())) {
								columns.add(fields);
							} else {
								headers.add(fields);
							}
							
						}  else if("FILTER".equals(headerRow.getCell(0).getStringCellValue())) {
							filter = headerRow.getCell(1).getStringCellValue();
						}

						rownum++;
					}
					
					// One mapping per listed type, appended after any earlier sheets' mappings for
					// that type; all of them share the same header and column lists.
					for(String  xlsxType : xlsxTypes) {
						if(!cache.containsKey(xlsxType)) {
							cache.put(xlsxType, new ArrayList<>());
						}
						
						logger.debug("Create "+ fileName + " [ "+xlsxType+"] / columns : "+ columns );
						cache.get(xlsxType).add(new CSVFileMapping(fileName,headers, columns,filter));
					}
				}
			} 

		}
	}

	
	/** {@inheritDoc} */
	@Override
	public List<String> getMappingFilteredLists() {
		
		// Cache keys without '_' are turned into list names with a "bcpg:" prefix, for example
		// "plants" becomes "bcpg:plants". The set removes duplicates with the inherited lists.
		if(isXlsxMappingRead) {
			Set<String> filteredLists = new HashSet<>();
			for(String cacheKey : cache.keySet()) {
				if(!cacheKey.contains("_")) {
					filteredLists.add("bcpg:"+cacheKey);
				}
			}
			filteredLists.addAll(super.getMappingFilteredLists());
			return new ArrayList<>(filteredLists);
		}
	
		return super.getMappingFilteredLists();
	}
	
	
	/** {@inheritDoc} */
	@Override
	public List<String> getMappingFilteredFields(){
		// Passes every column string of every cached mapping to the inherited parseModelFields,
		// which fills the set, then merges the inherited fields.
		if(isXlsxMappingRead) {
			Set<String> filteredFields = new HashSet<>();

			for(List<CSVFileMapping> fileMappings : cache.values()) {
				for(CSVFileMapping fileMapping : fileMappings) {
					for(String field : fileMapping.getAllColumns()) {
						super.parseModelFields(filteredFields, field);
					}
				}
			}
			filteredFields.addAll(super.getMappingFilteredFields());
			return new ArrayList<>(filteredFields);
		}
		
		return super.getMappingFilteredFields();
	}
	
	

	/** {@inheritDoc} */
	@Override
	public List<String> getNestedFieldsDef(String type, String nodeName) {
		// Takes the text between the first and second '|' of each parsed field containing
		// nodeName+"|", for example "bcpg:plant|cm:title" gives "cm:title" for nodeName
		// "bcpg:plant". cm:name, bcpg:code and bcpg:nodeRef are excluded.
		if(isXlsxMappingRead) {
			try {
				List<CSVFileMapping> fileMappings = getCSVFileMappings(type);
				if(fileMappings!=null && !fileMappings.isEmpty()) {
					Set<String> props = new HashSet<>();
					for(CSVFileMapping fileMapping : fileMappings) {
						for(String column : fileMapping.getAllColumns()) {
							Set<String> filteredFields = new HashSet<>();
							super.parseModelFields(filteredFields, column);
							for(String field : filteredFields) {
								if(field!=null  && !field.isEmpty() && field.contains(nodeName+"|")) {
									String prop = field.split("\\|")[1].trim();
									if(!prop.isEmpty()	&& !"cm:name".equals(prop) && !"bcpg:code".equals(prop) && !"bcpg:nodeRef".equals(prop)) {
										props.add(prop);
									}
								}
							}
						}
					}
					props.addAll(super.getNestedFieldsDef(type, nodeName));
					return new ArrayList<>(props);
				}
			} catch (IOException e) {
				// A read failure is logged and falls through to the inherited definition.
				logger.error(e,e);
			}
		}
		 
		return super.getNestedFieldsDef(type, nodeName);
	}
}
