/*
 * Prepares a local output folder for an ETL run and keeps the last import time in a file there.
 * The constructor makes sure the csv subfolder exists. If that subfolder already holds files, it
 * either moves them into a timestamped backup folder or renames the CSV files with a leading "~"
 * and registers them as created files, depending on the appendToExistingFiles property.
 * readLastImportDate and writeLastImportDate share the lastImport file and the same UTC
 * millisecond format.
 */
package fr.priviria.connector.plugin;

import fr.priviria.tools.etl.ETLContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Context backed by a local folder: existing files in the CSV folder are
 * either backed up or kept for appending.
 *
 */
public class FolderETLContext extends ETLContext {

	/**
	 * The lastImport file directly under connector.dest.path.
	 */
	private String dateFilePath;

	private Properties properties;

	public FolderETLContext(Properties properties) {

		this.properties = properties;

		String connectorPath = properties.getProperty("connector.dest.path");

		String queryTemplate = properties.getProperty("connector.query.template");

		dateFilePath = connectorPath + File.separator + "lastImport";

		this.queryTemplate = queryTemplate;

		File folder = new File(connectorPath + File.separator + "csv");

		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				logger.error("Cannot create folder " + connectorPath + File.separator + "csv");
				addError("Cannot create folder " + connectorPath + File.separator + "csv");
			}
		}

		// folder.list() returns null when the folder is missing or unreadable, and isNotEmpty
		// treats that as empty.
		if (ArrayUtils.isNotEmpty(folder.list())) {

			// Boolean.valueOf is true only for "true", ignoring case, so a missing or different
			// value selects the backup branch.
			if (Boolean.FALSE.equals(Boolean.valueOf(properties.getProperty("connector.csv.appendToExistingFiles")))) {

				Date date = new Date();
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				// Colons in the UTC timestamp are replaced because some file systems reject them
				// in folder names.
				String backupFolderPath = connectorPath + File.separator + "backup" + File.separator
						+ dateFormat.format(date).replace(":", "-");

				File backupFolder = new File(backupFolderPath);

				if (!backupFolder.mkdirs()) {
					logger.error("Cannot create folder " + backupFolderPath);
					addError("Cannot create folder " + backupFolderPath);
				} else {
					
					// Only plain files are moved and subfolders stay in place; a failed move is
					// recorded but does not stop the others.
					for(File file : folder.listFiles()) {
						if(!file.isDirectory()) {
							File movingTarget = new File(backupFolderPath + File.separator + file.getName());
							if (!file.renameTo(movingTarget)) {
								addError("Cannot move file " + file.getName() + " to: " + backupFolderPath);
	                        }
						}
					}
				}

				addMessage("Le dossier CSV contient déjà des fichiers. Création d'une sauvegarde: " + backupFolderPath);

			} else {

				//If the files should be appended to existing files
				
				for (File file : folder.listFiles()) {
					if (!file.isDirectory() && file.getPath().endsWith(".csv")) {
						
                        // Existing CSV files get a "~" prefix and are recorded with forward-slash
                        // paths, even when the rename fails.
                        File targetFile = new File(file.getParentFile(), "~" + file.getName());

                        if (!file.renameTo(targetFile)) {
                            logger.error("Could not rename file " + file.getName());
                        } 
                        getCreatedFiles().add(targetFile.getPath().replace("\\", "/"));

					}
				}
			}

		}

	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public Date readLastImportDate() {

		File dateFile = new File(dateFilePath);

		// Returns null when the file is missing, unreadable or unparsable, and returns the current
		// time when the file is empty.
		if (!dateFile.exists()) {
			return null;
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		try (BufferedReader br = new BufferedReader(new FileReader(dateFile))) {
			String line = br.readLine();
			if (line != null) {
				return dateFormat.parse(line);
			}

		} catch (IOException | ParseException e) {
			return null;
		}

		return new Date();

		
	}

	@Override
	public void writeLastImportDate(Date lastImportDate) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// FileWriter opened without append replaces any previous date.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(dateFilePath))) {
			bw.write(dateFormat.format(lastImportDate));

		} catch (IOException e) {
			logger.error("Cannot write last import data", e);
			addError("Cannot write last import data");
		}

	}

}
