package fr.priviria.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import plm.PlmServerStub;

/**
 * Starts the PLM server stand-in on a free port over a copy of stubs/data, and runs the connector
 * against it with settings that write under a temporary folder.
 */
public abstract class PlmTestSupport {

	@TempDir
	protected Path tmp;

	protected Path data;

	protected Path dest;

	protected PlmServerStub plm;

	@BeforeEach
	void startPlm() throws Exception {
		data = tmp.resolve("data");
		dest = tmp.resolve("dest");
		try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
			files.forEach(file -> {
				try {
					Files.copy(file, data.resolve(Paths.get("stubs/data").relativize(file).toString()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
		plm = new PlmServerStub(0, data.toFile(), "admin", "admin", null, null);
	}

	@AfterEach
	void stopPlm() {
		plm.stop();
	}

	/** Adds an entity that is listed but can't be served: its file is not well-formed XML. */
	protected void addBrokenEntity() throws IOException {
		Files.writeString(data.resolve("p3.xml"), "<bcpg:finishedProduct nodeRef=\"workspace://SpacesStore/p3\" name=\"Broken\"><bcpg:code>");
	}

	protected Properties settings(String... keyValues) {
		Properties settings = new Properties();
		settings.setProperty("remote.scheme", "http");
		settings.setProperty("remote.host", "localhost");
		settings.setProperty("remote.port", String.valueOf(plm.getPort()));
		settings.setProperty("remote.login", "admin");
		settings.setProperty("remote.password", "admin");
		settings.setProperty("connector.dest.path", dest.toString());
		settings.setProperty("connector.query.template", "+TYPE:\"bcpg:finishedProduct\" AND @cm\\:modified:[%s TO MAX]");
		for (int i = 0; i < keyValues.length; i += 2) {
			settings.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return settings;
	}

	protected Properties run(String... keyValues) throws Exception {
		Properties settings = settings(keyValues);
		new PriviRiaConnector(settings).run();
		return settings;
	}

	/** Runs with these settings and returns what was printed on the console meanwhile. */
	protected String runLogged(String... keyValues) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
		try {
			run(keyValues);
		} finally {
			System.setOut(out);
		}
		return console.toString(StandardCharsets.UTF_8);
	}

	protected List<String> csv(String name) throws IOException {
		return Files.readAllLines(dest.resolve("csv/" + name + ".csv"));
	}

}
