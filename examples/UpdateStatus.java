import com.taldetec.kepler.ws.KhClient;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

/**
 * Example caller: reports the status of one module of a job through KhClient, as a workflow does.
 * The outcome is only logged. With a retry argument it calls the retry overload.
 */
public class UpdateStatus {

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 8) {
			System.err.println("usage: UpdateStatus <systemRoot> <jobId> <dir> <moduleName> <moduleStatus> <percent> <pid> <pidStatus> [enableStatusUpdater [retry]]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		String enableStatusUpdater = args.length > 8 ? args[8] : null;
		if (args.length > 9)
			KhClient.updateAnalysisStatus(args[1], new File(args[2]), args[3], args[4], Integer.parseInt(args[5]),
					args[0], enableStatusUpdater, args[6], args[7], Boolean.parseBoolean(args[9]));
		else
			KhClient.updateAnalysisStatus(args[1], new File(args[2]), args[3], args[4], Integer.parseInt(args[5]),
					args[0], enableStatusUpdater, args[6], args[7]);
	}
}
