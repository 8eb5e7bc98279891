/*
 * Keeps a local notebook store and a remote note service in step over HTTP, for a tree whose nodes
 * are notebooks (type 1), section groups (type 2), sections (type 3) and pages (type 4). syncOnce
 * drives each round: it fetches the remote index into remoteTree and merges it three ways against
 * localTree (the index saved after the previous round) and the store's own tree. It then pulls
 * remote additions and renames, pushes the local changes flagged in each node's order bits,
 * re-reads the index, stamps sync times and writes that index to the cache file. attachStore must
 * run first, since it sets store, the cache path and baseUrl and loads the previous index. The
 * static flags modified and remoteModified are raised whenever local folders or page files change,
 * and nothing here clears them.
 */
package com.norberen.onemarkdown;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;

import org.w3c.dom.Document;

public class OneNoteSync {
	/**
	 * Static, so shared by every instance. Set true when a notebook, section group or section is
	 * added, renamed or deleted on disk.
	 */
	public static boolean modified = false;
	/**
	 * Set true when a page file is downloaded or a local page is removed because the remote no
	 * longer has it.
	 */
	public static boolean remoteModified = false;
	/**
	 * Rebuilt by refreshEndpoint. It stays empty until attachStore or syncOnce has run, so no
	 * request method should be called before then.
	 */
	String baseUrl = "";
	/**
	 * Set by attachStore to a file under the store root. It is read at attach time and rewritten
	 * after every completed round.
	 */
	String cacheFile = "";
	/**
	 * The local tree and its files. It stays null until attachStore, and every sync step
	 * dereferences it.
	 */
	NotebookStore store = null;
	/**
	 * Cleared and refilled from the live index in each full round. Push steps also add nodes to it
	 * so later lookups in the same round find them.
	 */
	NotebookStore remoteTree = new NotebookStore();
	/**
	 * The common base of the three-way merge: the remote index as it stood after the last
	 * completed round. It is loaded from cacheFile and replaced at the end of syncOnce.
	 */
	NotebookStore localTree = new NotebookStore();

	/**
	 * Fallback endpoint, kept only while no peer entry for this computer exists.
	 */
	public String host = "192.168.11.1";
	public String port = "18080";
	String apiVersion = "v1";

	/**
	 * The whole body of the index saved after the last full round, compared as text rather than as
	 * a hash.
	 */
	String lastDigest = "";
	/**
	 * Backoff state for unchanged indexes. Each call increments pollCounter, and a full round runs
	 * only when pollCounter is a multiple of pollInterval.
	 */
	int pollCounter = 0;
	int pollInterval = 1;

	/**
	 * Makes the next syncOnce run a full round and reset the backoff. syncOnce clears it again.
	 */
	public boolean forceSync = false;


	/**
	 * Posts a form to sectiongroup.m. Action 1 sends op=create and 16 sends op=check; any other
	 * value sends an empty op. success is set only when the reply carries rc=200, with id taken
	 * from its id and modifiedTime from its dt. Every failure, I/O errors included, yields success
	 * false.
	 */
	SearchResult sendSectionGroup(int action, String pid, String id, String name, Date modTime)
	{
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/sectiongroup.m", baseUrl);

			try {
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				String op = "";
				switch (action)
				{
				case 1:
					op = "create";
					break;
				case 16:
					op = "check";
					break;
				}

				String fmt = "op=%s&parentid=%s&id=%s&name=%s&dt=%s";
				// Only the name is URL-encoded; pid and id go into the body as they are. Times
				// travel in the ISO form produced by FileUtils.
				String params = String.format(fmt, op, pid, id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(modTime));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				// writeBytes sends the low eight bits of each char. Because the name was
				// URL-encoded first, its non-ASCII characters travel as %XX escapes.
				dos.writeBytes(params); // sending POST parameters.

				// The reply is read as one string and parsed as query-style key=value pairs. A
				// non-200 rc leaves res at its defaults with success false.
				String line = HttpHelper.readStream(conn);
				conn.disconnect();

				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.id = HttpHelper.getQueryParam(line, "id");
					res.modifiedTime = FileUtils.parseIsoDate(HttpHelper.getQueryParam(line, "dt"));
					res.success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}


	/**
	 * Same exchange as sendSectionGroup, posted to notebook.m with no parent id. Action 1 sends
	 * op=create, 16 sends op=check, and any other action sends an empty op. On rc=200 it takes the
	 * new id and dt from the reply.
	 */
	SearchResult sendNotebook(int action, String id, String name, Date modTime)
	{
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/notebook.m", baseUrl);

			try {
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				String op = "";
				switch (action)
				{
				case 1:
					op = "create";
					break;
				case 16:
					op = "check";
					break;
				}

				String fmt = "op=%s&&id=%s&name=%s&dt=%s";
				String params = String.format(fmt, op, id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(modTime));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params); // sending POST parameters.

				String line = HttpHelper.readStream(conn);
				conn.disconnect();

				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.id = HttpHelper.getQueryParam(line, "id");
					res.modifiedTime = FileUtils.parseIsoDate(HttpHelper.getQueryParam(line, "dt"));
					res.success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Pushes a page's content with op=update. All metadata goes in the query string, and the file
	 * body goes in a multipart text field named file, built from HttpHelper.encode(path). success,
	 * id and modifiedTime come from an rc=200 reply, and any exception leaves success false.
	 */
	SearchResult uploadPage(String path, String pid, String id, String name, Date modTime)
	{
		SearchResult res = new SearchResult();
		try {
			String dt = FileUtils.formatIsoDate(modTime);
			String title = URLEncoder.encode(name, "UTF-8");
			// Only the title is URL-encoded. parentid, id and dt are inserted as they are.
			String urlRoot = String.format("%s/page.m?op=update&parentid=%s&id=%s&dt=%s&name=%s", baseUrl, pid, id, dt, title);

			try {
				String encoded = HttpHelper.encode(path);

				MultipartBuilder builder = new MultipartBuilder();
				builder.addTextField("file", encoded);
				String mp = builder.finish();
				// getBytes uses the platform default charset for the whole multipart text.
				byte[] data = mp.getBytes();

				// creates a connection to the URL
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				// set some headers
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + builder.getBoundary());

				// makes it ready for output
				conn.setDoOutput(true);

				// write the data of multipart file into the connection
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.flush();
				// The stream is flushed and closed before the reply is read, so the whole body has
				// been sent when readStream waits for the answer.
				out.close();

				String line = HttpHelper.readStream(conn);
				conn.disconnect();
				String rc = HttpHelper.getQueryParam(line, "rc");
				if (rc.equals("200"))
				{
					res.id = HttpHelper.getQueryParam(line, "id");
					res.modifiedTime = FileUtils.parseIsoDate(HttpHelper.getQueryParam(line, "dt"));
					res.success = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}


	/**
	 * Posts op=rename for a page. On rc=200 it takes only the new dt; res.id stays unset, so
	 * callers keep their own id.
	 */
	SearchResult renamePage(String pid, String id, String name, Date modTime)
	{
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/page.m", baseUrl);

			try {
				// creates a connection to the URL
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				String fmt = "op=%s&parentid=%s&id=%s&name=%s&dt=%s";
				String params = String.format(fmt, "rename", pid, id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(modTime));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params); // sending POST parameters.

				String line = HttpHelper.readStream(conn);
				conn.disconnect();
				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.modifiedTime = FileUtils.parseIsoDate(HttpHelper.getQueryParam(line, "dt"));
					res.success = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Posts op=rename to notebook.m. Only success is filled in: neither id nor dt is read from the
	 * reply.
	 */
	SearchResult renameNotebook(String id, String name, Date modTime)
	{
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/notebook.m", baseUrl);

			try {
				// creates a connection to the URL
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				String fmt = "op=%s&id=%s&name=%s&dt=%s";
				String params = String.format(fmt, "rename", id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(modTime));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params); // sending POST parameters.

				String line = HttpHelper.readStream(conn);
				conn.disconnect();
				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.success = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	SearchResult deletePage(String id, Date lastModified)
	{
		SearchResult res = new SearchResult();
		// The id is placed in the query string unencoded.
		String urlRoot = String.format("%s/page.m?id=%s", baseUrl, id);

		try {
			// Sends an HTTP DELETE for the page id, and success means the request succeeded.
			// lastModified is not sent.
			HttpResult hres = HttpHelper.delete(urlRoot);
			if (hres.success)
				res.success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	void refreshEndpoint()
	{
		// When this computer is listed as a peer, host and port take the peer's ip and
		// port. Otherwise the previous values stay. baseUrl is rebuilt on every call, so
		// each sync uses the latest peer entry.
		PeerInfo info = NoteManager.peers.findPeer(AppConfig.computerName);
		if (info != null)
		{
			host = info.ip;
			port = info.port;
		}
		baseUrl = String.format("http://%s:%s/%s", host, port, apiVersion);
	}

	/**
	 * Must be called before syncOnce. The cache path is a plain concatenation, so rootDir needs
	 * its trailing separator for CacheSrv.dat to land inside the store folder.
	 */
	public void attachStore(NotebookStore aStore) {
		this.store = aStore;
		this.cacheFile = this.store.rootDir + "CacheSrv.dat";
		refreshEndpoint();
		loadCacheFile();
	}


	boolean downloadPage(int action, String id, String path, String name, String title, Date lastModified) {
		boolean res = false;
		String urlRoot = String.format("%s/page.m?id=%s", baseUrl, id);
		try {
			HttpResult dres = HttpHelper.fetchLogged(urlRoot);
			if (dres.success) {
				String full = path + File.separator + name + ".md";
				if (!isInsideStore(full))
					return false;
				res = store.writeFile(full, dres.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The separator is appended
	 * to the base so that "/notes2/x" does not match a base of "/notes". The root itself counts as
	 * outside, and an IOException also yields false.
	 */
	private boolean isInsideStore(String path) {
		try {
			String base = new File(store.rootDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Walks the remote children in order and makes sure each has a local counterpart, then
	 * descends into it. Notebooks are handled inline, groups and sections are handed to their pull
	 * helpers, and pages are left to pullPages. The first failure ends the walk and returns false.
	 * An empty child list returns true.
	 */
	boolean pullChildren(Node2 rnb, Node2 lnb)
	{
		boolean res = true;
		for (int i = 0; i < rnb.children.items.size(); i++)
		{
			Node2 rsec = rnb.children.items.get(i);
			if (rsec.type == 1)
			{
				Node2 lsec;
				// Matching by id or name lets a node created locally (whose id may still differ)
				// pair with its remote twin. The remote id is then adopted below.
				lsec = lnb.children.findByIdOrName(rsec.id, rsec.name);
				if (lsec == null)
				{
					// Set before the add so that an exception from addNotebook returns false.
					res = false;
					try {
						lsec = store.addNotebook(rsec.name, rsec.id, rsec.modifiedTime);
						lsec.order = 0;
						modified = true;
					} catch (Exception e) {
						return res;
					}
				}
				else
				{
					// The local node takes the remote id so that later id lookups, and pushes,
					// address the right remote object.
					if (!lsec.id.equals(rsec.id)) {
						lsec.id = rsec.id;
					}
				}

				res = pullChildren(rsec, lsec);
				if (!res) {
					return res;
				}
			}
			else if (rsec.type == 2)
			{
				res = pullSectionGroup(rsec, lnb);
				if (!res) {
					return res;
				}
			}
			else if (rsec.type == 3)
			{
				res = pullSection(rsec, lnb);
				if (!res) {
					return res;
				}
			}
		}
		return res;
	}


	/**
	 * Three-way pass: caches is the node in the previous index, rnb the live remote node and lnb
	 * the local one. It applies changes made remotely since the last round: notebook renames here,
	 * and remote deletions through mergeSectionGroup and mergeSection. Notebooks missing on either
	 * side are skipped.
	 */
	boolean mergeChildren(Node2 caches, Node2 rnb, Node2 lnb)
	{
		boolean res = true;
		// Walked from the end because mergeSectionGroup and mergeSection can remove the current
		// cache node from caches.children, the list being iterated.
		for (int i = caches.children.items.size(); --i  >= 0;)
		{
			Node2 cs = caches.children.items.get(i);
			if (cs.type == 1)
			{
				Node2 rs;
				Node2 ls;

				rs = rnb.children.findByTitleOrName(cs.id, cs.name);
				ls = lnb.children.findByIdOrName(cs.id, cs.name);

				if (rs != null && ls != null)
				{
					// A remote name that differs from the cached one means the notebook was
					// renamed remotely. For example, cached "Work" and remote "Job" move
					// rootDir+"Work" to rootDir+"Job". Paths are built straight from rootDir, so
					// this matches notebooks at the top of the store.
					if (!rs.name.equals(cs.name))
					{
						String oldPath = store.rootDir + cs.name;
						String newPath = store.rootDir + rs.name;
						// Any path outside the store, or a failed rename, aborts the whole merge
						// with false before the local name changes.
						if (!isInsideStore(oldPath) || !isInsideStore(newPath) || !new File(oldPath).renameTo(new File(newPath)))
						{
							return false;
						}
						modified = true;
						ls.name = rs.name;
					}
					res = mergeChildren(cs, rs, ls);
					if (!res)
						return res;
				}
			}
			else if (cs.type == 2)
			{
				res = mergeSectionGroup(cs, rnb, lnb);
				if (!res) {
					return res;
				}
			}
			else if (cs.type == 3)
			{
				res = mergeSection(cs, rnb, lnb);
				if (!res) {
					return res;
				}
			}
		}
		return res;
	}

	/**
	 * Same multipart upload as uploadPage, but op comes from action: 1 sends create, 16 sends
	 * check, and any other value sends an empty op. The reply's id and dt are taken on rc=200.
	 */
	SearchResult sendPage(int action, String path, String pid, String id, String name, Date modTime)
	{
		String op = "";
		SearchResult res = new SearchResult();

		try {
			switch (action)
			{
			case 1:
				op = "create";
				break;
			case 16:
				op = "check";
				break;
			}

			String dt = FileUtils.formatIsoDate(modTime);
			String title = URLEncoder.encode(name, "UTF-8");
			String urlRoot = String.format("%s/page.m?op=%s&parentid=%s&id=%s&dt=%s&name=%s", baseUrl, op, pid, id, dt, title);

			try {
				String encoded = HttpHelper.encode(path);

				MultipartBuilder builder = new MultipartBuilder();
				builder.addTextField("file", encoded);
				String mp = builder.finish();
				byte[] data = mp.getBytes();

				// creates a connection to the URL
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				// set some headers
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + builder.getBoundary());

				// makes it ready for output
				conn.setDoOutput(true);

				// write the data of multipart file into the connection
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.flush();
				out.close();

				String line = HttpHelper.readStream(conn);
				conn.disconnect();
				String rc = HttpHelper.getQueryParam(line, "rc");
				if (rc.equals("200"))
				{
					res.id = HttpHelper.getQueryParam(line, "id");
					res.modifiedTime = FileUtils.parseIsoDate(HttpHelper.getQueryParam(line, "dt"));
					res.success = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Section counterpart of sendSectionGroup, posted to section.m, with the same action mapping
	 * and reply handling.
	 */
	SearchResult sendSection(int action, String pid, String id, String name, Date modTime)
	{
		String op = "";
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/section.m", baseUrl);
			try {
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				switch (action)
				{
				case 1:
					op = "create";
					break;
				case 16:
					op = "check";
					break;
				}

				String fmt = "op=%s&parentid=%s&id=%s&name=%s&dt=%s";
				String params = String.format(fmt, op, pid, id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(modTime));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params); // sending POST parameters.

				String line = HttpHelper.readStream(conn);
				conn.disconnect();

				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.id = HttpHelper.getQueryParam(line, "id");
					res.modifiedTime = FileUtils.parseIsoDate(HttpHelper.getQueryParam(line, "dt"));
					res.success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * The name is URL-encoded for the query string; the id is not.
	 */
	SearchResult deleteNotebook(String id, String name, Date lastModified)
	{
		SearchResult res = new SearchResult();
		try {
			name = URLEncoder.encode(name, "UTF-8");
			String urlRoot = String.format("%s/notebook.m?id=%s&name=%s", baseUrl, id, name);

			// Sends an HTTP DELETE for the notebook, and success means the request succeeded.
			HttpResult hres = HttpHelper.delete(urlRoot);
			if (hres.success)
				res.success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * If the file is missing or unreadable, localTree keeps what it had (empty on a first run).
	 * The merge then finds nothing to compare, and pull and push do all the work.
	 */
	void loadCacheFile()
	{
		if (new File(cacheFile).exists())
		{
			try {
				Document doc = FileUtils.parseXmlFile(cacheFile);
				localTree.readNotebooks(doc);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * rnb is a remote section group and parent the local container it belongs under. A group with
	 * pending local changes (order not 0) is neither renamed nor descended into here;
	 * pushSectionGroup handles it.
	 */
	boolean pullSectionGroup(Node2 rnb, Node2 parent)
	{
		boolean res = true;
		Node2 cnb = parent.children.findByIdOrName(rnb.id, rnb.name);
		if (cnb == null)
		{
			// A group missing locally is created only when the parent was last synced at or before
			// the remote parent's modification time, meaning the remote side changed since then.
			// When the local sync is later, nothing is added and res stays true.
			if (parent.syncedTime.before(rnb.parent.modifiedTime) || parent.syncedTime.equals(rnb.parent.modifiedTime))
			{
				try {
					cnb = store.addSectionGroup(parent, rnb.name, rnb.id, rnb.modifiedTime);
					cnb.order = 0;
					res = pullChildren(rnb, cnb);
					modified = true;
				} catch (Exception e) {
					res = false;
				}
			}
		}
		else
		{
			if (!cnb.id.equals(rnb.id)) {
				cnb.id = rnb.id;
			}
			if (cnb.order == 0)
			{
				if (!rnb.name.equals(cnb.name))
				{
					String pnb = store.pathOf(parent);
					// Section group folders carry a "+" prefix. For example, a group renamed from
					// "Old" to "New" moves P/+Old to P/+New under the parent's path P.
					String oldPath = pnb + File.separator + "+" + cnb.name;
					String newPath = pnb + File.separator + "+" + rnb.name;
					if (isInsideStore(oldPath) && isInsideStore(newPath) && new File(oldPath).renameTo(new File(newPath)))
					{
						cnb.name = rnb.name;
						cnb.syncedTime = rnb.modifiedTime;
						modified = true;
					}
					else
					{
						// A failed or out-of-store rename returns false, which stops the rest of
						// this sync round.
						return false;
					}
				}
				res = pullChildren(rnb, cnb);
			}
		}

		return res;
	}

	/**
	 * Applies a remote deletion. A group present in the previous index and locally, but gone from
	 * the remote, was deleted remotely, so its folder is removed. The removal happens only when
	 * the local copy has no pending changes (order 0). If the group is on both sides, the pass
	 * recurses. If it is missing locally, nothing happens.
	 */
	boolean mergeSectionGroup(Node2 caches, Node2 rnb, Node2 lnb)
	{
		boolean res = true;

		Node2 rs;
		Node2 ls;

		rs = rnb.children.findByTitleOrName(caches.id, caches.name);
		ls = lnb.children.findByIdOrName(caches.id, caches.name);

		if (ls != null)
		{
			if (rs == null)
			{
				if (ls.order == 0)
				{
					try {
						String path = store.pathOf(ls);
						if (isInsideStore(path))
							FileUtils.deleteRecursively(new File(path));
						ls.parent.children.items.remove(ls);
						// Removing the cache node from its parent's list is why mergeChildren
						// walks its children backwards.
						caches.parent.children.items.remove(caches);
						modified = true;
					} catch (Exception e) {
						res = false;
					}
				}
			}
			else
			{
				res = mergeChildren(caches, rs, ls);
			}
		}
		return res;
	}

	/**
	 * Posts op=rename to sectiongroup.m with the new name. Only success is set; no id or dt is
	 * read back.
	 */
	SearchResult renameSectionGroup(String id, String name, Date lastModified)
	{
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/sectiongroup.m", baseUrl);

			try {
				// creates a connection to the URL
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				String fmt = "op=%s&id=%s&name=%s&dt=%s";
				String params = String.format(fmt, "rename", id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(lastModified));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params); // sending POST parameters.

				String line = HttpHelper.readStream(conn);
				conn.disconnect();
				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.success = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Returns true both after a completed round and when a round is skipped by the backoff. It
	 * returns false on any fetch, parse, merge, pull or push failure, or exception. On an early
	 * failure, lastDigest and the cache file keep their previous contents.
	 */
	public boolean syncOnce()
	{
		boolean res = false;
		try {
			refreshEndpoint();

			// 1. pull from service

			String body = fetchIndex();
			// An empty body is treated as a failed fetch.
			if (body.equals(""))
				return false;

			// while the remote index is unchanged, run the full sync less and less often;
			// any change in the index (or a forced sync) resets the interval

			if (!body.equals(lastDigest) || forceSync)
			{
				pollCounter = 0;
				pollInterval = 1;
			}
			else
			{
				pollCounter++;
				// While the index stays the same, the gaps between full rounds grow. With interval
				// 1 the next call runs a full round and the interval becomes 2. Call 1 is then
				// skipped and call 2 runs, making it 3, and so on. The growth stops at 11 once the
				// interval exceeds 10.
				if (pollCounter % pollInterval != 0)
					return true;
				pollCounter = 0;
				if (pollInterval <= 10) {
					pollInterval++;
				}
			}
			forceSync = false;


			Document doc = FileUtils.parseXmlString(body);
			if (doc == null)
			{
				return false;
			}

			// Cleared first so that the tree reflects only this index.
			remoteTree.root.children.clear();
			remoteTree.readNotebooks(doc);

			// 2. 3-way merge
			res = mergeChildren(localTree.root, remoteTree.root, store.root);
			if (!res)
				return false;

			// Pull adds remote-only nodes and refreshes changed pages. Push then sends the local
			// changes flagged in order bits.
			res = pullChildren(remoteTree.root, store.root);
			if (!res)
				return false;

			// 3. push remainings
			if (!pushChildren(store.root, remoteTree.root))
			{
				return false;
			}

			// 4. save re-index changes

			String body2 = fetchIndex();
			if (body2.equals(""))
				return false;

			Document doc2 = FileUtils.parseXmlString(body2);
			if (doc2 == null)
			{
				return false;
			}

			// The post-push body becomes the digest, so an unchanged server on the next call
			// counts toward the backoff.
			lastDigest = body2;

			// 5. save xml remote index
			localTree.root.children.clear();
			localTree.readNotebooks(doc2);

			// Copies the new snapshot's modification times into the local nodes' syncedTime. Later
			// rounds compare against these times.
			refreshTimestamps(localTree.root, store.root);

			FileUtils.writeXmlDocument(doc2, cacheFile);

			// 6. save changes to metadata
			store.save();


		} catch (Exception e) {
			// Any exception fails the round. If it happens before the cache write, the previous
			// snapshot stays in effect.
			res = false;
		}
		return res;
	}


	/**
	 * Section counterpart of pullSectionGroup. rsec is the remote section and lsec the local
	 * parent it belongs under; pages are then handled by pullPages.
	 */
	boolean pullSection(Node2 rsec, Node2 lsec)
	{
		boolean res = true;
		Node2 csec = lsec.children.findByIdOrName(rsec.id, rsec.name);
		if (csec == null)
		{
			if (lsec.syncedTime.before(rsec.parent.modifiedTime) || lsec.syncedTime.equals(rsec.parent.modifiedTime))
			{
				try {
					csec = store.addSection(lsec, rsec.name, rsec.id, rsec.modifiedTime);
					csec.order = 0;
					res = pullPages(rsec, csec);
					modified = true;
				} catch (Exception e) {
					res = false;
				}
			}
		}
		else
		{
			if (!csec.id.equals(rsec.id)) {
				csec.id = rsec.id;
			}
			if (csec.order == 0)
			{
				if (!rsec.name.equals(csec.name))
				{
					String nb = store.pathOf(lsec);
					// Section folders have no "+" prefix. For example, a rename from "A" to "B"
					// moves P/A to P/B under the parent's path P.
					String oldPath = nb + File.separator + csec.name;
					String newPath = nb + File.separator + rsec.name;
					if (isInsideStore(oldPath) && isInsideStore(newPath) && new File(oldPath).renameTo(new File(newPath)))
					{
						csec.name = rsec.name;
						csec.syncedTime = rsec.modifiedTime;
						modified = true;
					}
					else
					{
						return false;
					}
				}
				res = pullPages(rsec, csec);
			}
		}
		return res;
	}

	/**
	 * Like mergeSectionGroup for sections. When the section exists on both sides, its pages are
	 * checked by removeStalePages instead of recursing.
	 */
	boolean mergeSection(Node2 caches, Node2 rnb, Node2 lnb)
	{
		boolean res = true;

		Node2 rc;
		Node2 cc;

		rc = rnb.children.findByTitleOrName(caches.id, caches.name);
		cc = lnb.children.findByIdOrName(caches.id, caches.name);

		if (cc != null)
		{
			if (rc == null)
			{
				if (cc.order == 0)
				{
					try {
						String path = store.pathOf(cc);
						if (isInsideStore(path))
							FileUtils.deleteRecursively(new File(path));
						cc.parent.children.items.remove(cc);
						caches.parent.children.items.remove(caches);
						modified = true;
					} catch (Exception e) {
						res = false;
					}
				}
			}
			else
			{
				res = removeStalePages(caches, rc, cc);
			}
		}
		return res;
	}


	/**
	 * The name is URL-encoded for the query string; the id is not.
	 */
	SearchResult deleteSectionGroup(String id, String name, Date lastModified)
	{
		SearchResult res = new SearchResult();
		try {
			name = URLEncoder.encode(name, "UTF-8");
			String urlRoot = String.format("%s/sectiongroup.m?id=%s&name=%s", baseUrl, id, name);

			// Sends an HTTP DELETE for the section group, and success means the request succeeded.
			HttpResult hres = HttpHelper.delete(urlRoot);
			if (hres.success)
				res.success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	String fetchIndex() {
		// syncOnce treats an empty body as a failure.
		return HttpHelper.fetch(String.format("%s/all.m", baseUrl)).body;
	}

	/**
	 * Reconciles the pages of one section: rsec is remote and lsec local. res starts false so that
	 * every early return reports failure, and it is set true only after all pages have been
	 * handled. Non-page children are skipped.
	 */
	boolean pullPages(Node2 rsec, Node2 lsec)
	{
		boolean res = false;

		int i = 0;
		while (i < rsec.children.items.size())
		{
			Node2 cc = rsec.children.items.get(i);
			if (cc.type != 4)
			{
				i++;
				continue;
			}

			Node2 lc = lsec.children.findByIdOrName(cc.id, cc.name);
			if (lc == null)
			{
				// A strictly later local sync time decides between a page deleted locally and one
				// new remotely. For example, a local syncedTime of 10:05 against a remote section
				// modified at 10:00 leads to a remote delete. A remote time of 10:05 or later
				// leads to a download instead.
				if (!lsec.syncedTime.before(rsec.modifiedTime) && !lsec.syncedTime.equals(rsec.modifiedTime))
				{
					// removed locally since the last sync: remove it from the remote too
					try {
						if (!deletePage(cc.id, cc.createdTime).success)
							return res;
						// Keeps remoteTree in step with the delete just sent.
						rsec.children.items.remove(cc);
						// the next page now stands at index i
						continue;
					} catch (Exception e) {
						return res;
					}
				}
				else
				{
					// new on the remote: download it
					try {
						String sec = store.pathOf(lsec);
						if (!downloadPage(1, cc.id, sec, cc.name, "", cc.createdTime))
							return res;
						store.addPage(lsec, cc.name, cc.id, cc.createdTime, cc.modifiedTime).order = 0;
						remoteModified = true;
					} catch (Exception e) {
						return res;
					}
				}
			}
			else
			{
				if (!lc.id.equals(cc.id)) {
					lc.id = cc.id;
				}

				// pages under a deleted ancestor are left alone
				if (!store.hasDeletedParent(lc))
				{
					// A page with an empty id is always re-downloaded.
					boolean changed = lc.id.equals("");
					if (lc.syncedTime.before(cc.modifiedTime))
					{
						changed = true;
					}
					// At equal times, a differing name still counts as a remote change, which
					// covers a rename with no newer content.
					if (lc.syncedTime.equals(cc.modifiedTime) && !cc.name.equals(lc.name))
					{
						changed = true;
					}

					// update content
					if (changed)
					{
						String path = store.pathOf(lc);
						File vf = new File(path);
						// The old file is removed first because the page may come back under a new
						// name, which would leave the old file behind.
						if (vf.exists() && isInsideStore(path))
							vf.delete();
						String pnb = store.pathOf(lsec);

						if (!downloadPage(4, cc.id, pnb, cc.name, lc.name, cc.createdTime))
						{
							return res;
						}
						lc.name = cc.name;
						lc.id = cc.id;
						if (!cc.createdTime.equals(lc.createdTime))
							lc.createdTime = cc.createdTime;
						lc.syncedTime = cc.modifiedTime;
						// The local modification time becomes the current time, while syncedTime
						// takes the remote one.
						lc.modifiedTime = new Date();

						remoteModified = true;
					}
				}
			}
			i++;
		}
		res = true;
		return res;
	}

	/**
	 * Walks the cached pages backwards. A page that is in the cache and local but gone from the
	 * remote is deleted locally, unless it has pending local changes. The first failure stops the
	 * walk and returns false.
	 */
	boolean removeStalePages(Node2 caches, Node2 rnb, Node2 lnb)
	{
		boolean res = true;
		// remove local pages that were deleted on the remote
		for (int i = caches.children.items.size(); --i  >= 0;)
		{
			Node2 cs = caches.children.items.get(i);
			if (cs.type != 4)
				continue;
			Node2 rs = rnb.children.findByTitleOrName(cs.id, cs.name);
			Node2 ls = lnb.children.findByIdOrName(cs.id, cs.name);
			if (rs == null && ls != null)
			{
				if (ls.order == 0)
				{
					try {
						String path = store.pathOf(ls);
						if (isInsideStore(path))
							new File(path).delete();
						ls.parent.children.items.remove(ls);
						remoteModified = true;
					} catch (Exception e) {
						res = false;
						break;
					}
				}
			}
		}
		return res;
	}


	/**
	 * Posts op=rename to section.m with the new name. Only success is read from the reply.
	 */
	SearchResult renameSection(String id, String name, Date lastModified)
	{
		SearchResult res = new SearchResult();
		try {
			String urlRoot = String.format("%s/section.m", baseUrl);
			try {
				// creates a connection to the URL
				HttpURLConnection conn = HttpHelper.openPostConnection(urlRoot);

				String fmt = "op=%s&id=%s&name=%s&dt=%s";
				String params = String.format(fmt, "rename", id, URLEncoder.encode(name, "UTF-8"), FileUtils.formatIsoDate(lastModified));

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params); // sending POST parameters.

				String line = HttpHelper.readStream(conn);
				conn.disconnect();
				String rc = HttpHelper.getQueryParam(line, "rc");

				if (rc.equals("200"))
				{
					res.success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Children are walked from the end because the push helpers can remove the current child from
	 * its parent's list; going backwards keeps the indices still to visit valid. Type 1 goes to
	 * the notebook endpoints through pushNotebook, type 2 to the section group endpoints through
	 * pushSectionGroup, type 3 to the section endpoints through pushSection, and type 4 pages are
	 * handled inside pushPages.
	 */
	boolean pushChildren(Node2 lnb, Node2 rnb)
	{
		int i;
		boolean res;
		for (i = lnb.children.items.size(); --i >= 0;)
		{
			Node2 cc = lnb.children.items.get(i);
			if (cc.type == 1)
			{
				res = pushNotebook(cc, rnb);
				if (!res)
					return res;
			}
			else if (cc.type == 2)
			{
				res = pushSectionGroup(cc, rnb);
				if (!res)
					return res;
			}
			else if (cc.type == 3)
			{
				res = pushSection(cc, rnb);
				if (!res)
					return res;
			}
		}
		// Reached only when every child was pushed, including when there are none.
		return true;
	}

	/**
	 * The name is URL-encoded for the query string; the id is not.
	 */
	SearchResult deleteSection(String id, String name, Date lastModified)
	{
		SearchResult res = new SearchResult();
		try {
			name = URLEncoder.encode(name, "UTF-8");
			String urlRoot = String.format("%s/section.m?id=%s&name=%s", baseUrl, id, name);

			// Sends an HTTP DELETE for the section, and success means the request succeeded.
			HttpResult hres = HttpHelper.delete(urlRoot);
			if (hres.success)
				res.success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}


	/**
	 * caches is the local notebook and rnb the remote parent. Bit 2 deletes, bit 1 creates when
	 * there is no remote match, and otherwise bit 16 sends check, bit 8 renames, and children are
	 * pushed. Only a fully successful last path sets order to 0. For example, order 12 (8|4)
	 * renames, pushes the children, then clears both bits.
	 */
	boolean pushNotebook(Node2 caches, Node2 rnb)
	{
		boolean res = true;

		Node2 rc = rnb.children.findByTitleOrName(caches.id, caches.name);

		if ((caches.order & 2) != 0)
		{
			// Set before the calls so that a failed remote delete or an exception returns false.
			// The local node is removed only after the remote one is gone, or when there was none.
			res = false;
			try {
				if (rc != null)
				{
					if (!deleteNotebook(rc.id, rc.name, caches.createdTime).success)
						return res;
					rnb.children.items.remove(rc);
				}
				caches.parent.children.items.remove(caches);
				res = true;
			} catch (Exception e) {
			}
		}
		else if (rc == null && (caches.order & 1) != 0)
		{
			try {
				SearchResult CheckRes = sendNotebook(1, caches.id, caches.name, caches.createdTime);
				if (CheckRes.success)
				{
					// Adds the new notebook to remoteTree so that its children are pushed under
					// the new remote node.
					Node2 rs = rnb.children.addChild(rnb, 1, 0, CheckRes.id, CheckRes.id, caches.name, new Date(0), CheckRes.modifiedTime, new Date(0));
					caches.id = CheckRes.id;
					// XOR clears bit 1, which this branch knows is set.
					caches.order ^= 1;
					res = pushChildren(caches, rs);
					// children failed to upload: retry the content next time
					if (!res) {
						caches.order |= 4;
					}
				}
				else
				{
					res = false;
				}
			} catch (Exception e) {
				res = false;
			}
		}
		else
		{
			// A check call registers the notebook and returns its remote id. A remote node is
			// added if none was found.
			if ((caches.order & 16) != 0)
			{
				try {
					SearchResult upRes = sendNotebook(16, caches.id, caches.name, caches.createdTime);
					if (!upRes.success)
					{
						res = false;
						return res;
					}
					if (rc == null)
						rc = rnb.children.addChild(rnb, 1, 0, upRes.id, upRes.id, caches.name, new Date(0), upRes.modifiedTime, new Date(0));
					caches.id = upRes.id;
					caches.order ^= 16;
				} catch (Exception e) {
					res = false;
					return res;
				}
			}

			if (rc != null)
			{
				if (!caches.id.equals(rc.id))
				{
					caches.id = rc.id;
				}

				if ((caches.order & 8) != 0)
				{
					try {
						// The remote takes newName. After success, newName becomes the current
						// name and is emptied.
						SearchResult reRes = renameNotebook(rc.id, caches.newName, caches.createdTime);
						if (!reRes.success)
						{
							res = false;
							return res;
						}
						rc.name = caches.newName;
						caches.name = caches.newName;
						caches.newName = "";
					} catch (Exception e) {
						res = false;
						return res;
					}
				}
			}

			if (rc != null)
			{
				res = pushChildren(caches, rc);
				if (!res)
					return res;
			}

			// 清除修改标记
			caches.order = 0;
		}
		return res;
	}

	/**
	 * Handles one local section group against the remote parent rnb. Order 0 with no remote match
	 * means the group is gone remotely, so the local folder is deleted. The other flags are
	 * checked in this order: delete (2), check (16), create (1), then rename (8) followed by
	 * content (4).
	 */
	boolean pushSectionGroup(Node2 caches, Node2 rnb)
	{
		boolean res = true;

		Node2 rs = rnb.children.findByTitleOrName(caches.id, caches.name);

		if (caches.order == 0)
		{
			if (rs != null)
			{
				if (!caches.id.equals(rs.id))
				{
					caches.id = rs.id;
				}
				// With nothing pending locally, the group only needs its children pushed.
				return pushChildren(caches, rs);
			}
			else
			{
				try {
					String path = store.pathOf(caches);
					if (isInsideStore(path))
						FileUtils.deleteRecursively(new File(path));
					caches.parent.children.items.remove(caches);
					modified = true;
					return true;
				} catch (Exception e) {
					res = false;
				}
			}
		}
		else if ((caches.order & 2) != 0)
		{
			try {
				if (rs != null)
				{
					if (!deleteSectionGroup(rs.id, rs.name, caches.createdTime).success)
						return false;
					rnb.children.items.remove(rs);
				}
				caches.parent.children.items.remove(caches);
				return true;
			} catch (Exception e) {
				res = false;
			}
		}
		else if ((caches.order & 16) != 0)
		{
			try {
				// The parent's remote id goes with the request so the server places the group.
				SearchResult checkres = sendSectionGroup(16, rnb.id, caches.id, caches.name, caches.createdTime);
				if (checkres.success)
				{
					if (rs == null)
					{
						rs = rnb.children.addChild(rnb, 2, 0, checkres.id, checkres.id, caches.name, new Date(0), checkres.modifiedTime, new Date(0));
					}
					caches.id = checkres.id;
					// sub sections and pages
					res = pushChildren(caches, rs);
					caches.order ^= 16;
					return res;
				}
			} catch (Exception e) {
			}
			return false;
		}
		else if ((caches.order & 1) != 0)
		{
			try {
				SearchResult checkres = sendSectionGroup(1, rnb.id, caches.id, caches.name, caches.createdTime);
				if (checkres.success)
				{
					rs = rnb.children.addChild(rnb, 2, 0, checkres.id, checkres.id, caches.name, new Date(0), checkres.modifiedTime, new Date(0));
					caches.id = checkres.id;
					// sub sections and pages
					res = pushChildren(caches, rs);
					caches.order = 0;
					return res;
				}
			} catch (Exception e) {
			}
			return false;
		}
		else
		{
			// 3. rename
			if ((caches.order & 8) != 0)
			{
				try {
					if (rs == null)
					{
						// With no remote counterpart, the group is created before children can be
						// pushed under it.
						SearchResult checkres = sendSectionGroup(1, rnb.id, caches.id, caches.name, caches.createdTime);
						if (!checkres.success)
							return false;
						rs = rnb.children.addChild(rnb, 2, 0, checkres.id, checkres.id, caches.newName, new Date(0), checkres.modifiedTime, new Date(0));
						caches.id = checkres.id;
					}
					else
					{
						if (!renameSectionGroup(rs.id, caches.newName, caches.createdTime).success)
							return false;
						rs.name = caches.newName;
						caches.name = caches.newName;
						caches.newName = "";
					}
					res = pushChildren(caches, rs);
					caches.order ^= 8;
				} catch (Exception e) {
					res = false;
				}
			}
			else
			{
				res = true;
			}

			// 4. update content
			try {
				// Content push: make sure a remote group exists, adopt its id, push the children,
				// then clear bit 4.
				if ((caches.order & 4) != 0)
				{
					if (rs == null)
					{
						SearchResult checkres = sendSectionGroup(1, rnb.id, caches.id, caches.name, caches.createdTime);
						if (!checkres.success)
							return false;
						rs = rnb.children.addChild(rnb, 2, 0, checkres.id, checkres.id, caches.name, new Date(0), checkres.modifiedTime, new Date(0));
						caches.id = checkres.id;
					}
					else if (!caches.id.equals(rs.id))
					{
						caches.id = rs.id;
					}
					res = pushChildren(caches, rs);
					caches.order ^= 4;
				}
				return res;
			} catch (Exception e) {
				return false;
			}
		}
		return res;
	}

	/**
	 * Section counterpart of pushSectionGroup, using the section endpoints and pushPages for the
	 * children. Order 0 with no remote match deletes the local section folder.
	 */
	boolean pushSection(Node2 caches, Node2 rnb)
	{
		boolean res = true;

		if (caches.order == 0)
		{
			Node2 rs = rnb.children.findByTitleOrName(caches.id, caches.name);
			if (rs != null)
			{
				if (!caches.id.equals(rs.id))
				{
					caches.id = rs.id;
				}
				return pushPages(caches, rs);
			}
			else
			{
				try {
					String path = store.pathOf(caches);
					if (isInsideStore(path))
						FileUtils.deleteRecursively(new File(path));
					caches.parent.children.items.remove(caches);
					modified = true;
					return true;
				} catch (Exception e) {
					res = false;
				}
			}
		}
		else
		{
			Node2 rs = rnb.children.findByTitleOrName(caches.id, caches.name);
			if ((caches.order & 2) != 0)
			{
				try {
					if (rs != null)
					{
						if (!deleteSection(rs.id, rs.name, caches.createdTime).success)
							return false;
						rnb.children.items.remove(rs);
					}
					caches.parent.children.items.remove(caches);
					return true;
				} catch (Exception e) {
					res = false;
				}
			}
			else if ((caches.order & 16) != 0)
			{
				try {
					// A check call registers the section under the parent's remote id and returns
					// its own id.
					SearchResult checkres = sendSection(16, rnb.id, caches.id, caches.name, caches.createdTime);
					if (checkres.success)
					{
						if (rs == null)
						{
							rs = rnb.children.addChild(rnb, 3, 0, checkres.id, checkres.id, caches.name, new Date(0), checkres.modifiedTime, new Date(0));
						}
						caches.id = checkres.id;
						// pages
						res = pushPages(caches, rs);
						caches.order ^= 16;
						return res;
					}
					else
					{
						return false;
					}
				} catch (Exception e) {
					res = false;
				}
			}
			else if ((caches.order & 1) != 0)
			{
				try {
					SearchResult checkres = sendSection(1, rnb.id, caches.id, caches.name, caches.createdTime);
					if (checkres.success)
					{
						rs = rnb.children.addChild(rnb, 3, 0, checkres.id, checkres.id, caches.name, new Date(0), checkres.modifiedTime, new Date(0));
						caches.id = checkres.id;
						// pages
						res = pushPages(caches, rs);
						caches.order = 0;
						return res;
					}
					else
					{
						return false;
					}
				} catch (Exception e) {
					res = false;
				}
			}
			else
			{
				// 3. rename
				if ((caches.order & 8) != 0)
				{
					try {
						if (rs == null)
						{
							// Missing remotely, so the section is created before its pages are
							// pushed.
							SearchResult checkres = sendSection(1, rnb.id, caches.id, caches.name, caches.createdTime);
							if (!checkres.success)
								return false;
							rs = rnb.children.addChild(rnb, 3, 0, checkres.id, checkres.id, caches.newName, new Date(0), checkres.modifiedTime, new Date(0));
							caches.id = checkres.id;
						}
						else
						{
							if (!renameSection(rs.id, caches.newName, caches.createdTime).success)
								return false;
							rs.name = caches.newName;
							caches.name = caches.newName;
							caches.newName = "";
						}
						res = pushPages(caches, rs);
						caches.order ^= 8;
					} catch (Exception e) {
						res = false;

					}
				}
				else
				{
					res = true;
				}

				// 4. update content
				try {
					// Content push: make sure a remote section exists, push its pages, then clear
					// bit 4.
					if ((caches.order & 4) != 0)
					{
						if (rs == null)
						{
							SearchResult checkres = sendSection(1, rnb.id, caches.id, caches.name, caches.createdTime);
							if (!checkres.success)
								return false;
							rs = rnb.children.addChild(rnb, 3, 0, checkres.id, checkres.id, caches.name, new Date(0), checkres.modifiedTime, new Date(0));
							caches.id = checkres.id;
						}
						else if (!caches.id.equals(rs.id))
						{
							caches.id = rs.id;
						}
						res = pushPages(caches, rs);
						caches.order ^= 4;
					}
					return res;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return res;
	}


	/**
	 * caches2 is the local section and rnb its remote counterpart. Pages are walked backwards
	 * because some are removed from caches2 during the walk. The first failed request returns
	 * false; a page whose create fails in the content step keeps its bits for a later round.
	 */
	boolean pushPages(Node2 caches2, Node2 rnb)
	{
		Node2 caches = null;
		int i = 0;
		for (i = caches2.children.items.size(); --i >= 0;)
		{
			caches = caches2.children.items.get(i);
			if (caches.type != 4)
				continue;

			Node2 rs = rnb.children.findByTitleOrName(caches.id, caches.name);

			if (caches.order == 0)
			{
				// remove the local page when it's gone from the remote
				try {
					// A page with nothing pending and no remote match was removed remotely, so its
					// local file is deleted.
					if (rs == null)
					{
						String path = store.pathOf(caches);
						if (isInsideStore(path))
							new File(path).delete();
						caches2.children.items.remove(caches);
						remoteModified = true;
					}
					else
					{
						if (!caches.id.equals(rs.id))
						{
							caches.id = rs.id;
						}
					}
				} catch (Exception e) {
					return false;
				}
				continue;
			}

			if ((caches.order & 2) != 0)
			{
				try {
					if (rs != null)
					{
						if (!deletePage(rs.id, caches.createdTime).success)
							return false;
						rnb.children.items.remove(rs);
					}
					// The local node is dropped only after the remote delete succeeded, or when
					// there was nothing remote to delete.
					caches2.children.items.remove(caches);
				} catch (Exception e) {
					return false;
				}
				continue;
			}

			if ((caches.order & 1) != 0)
			{
				if (rs == null)
				{
					SearchResult CheckRes = sendPage(1, store.pathOf(caches), rnb.id, caches.id, caches.name, caches.createdTime);
					if (!CheckRes.success)
					{
						return false;
					}
					rnb.children.addChild(rnb, 4, 0, CheckRes.id, caches.id, caches.name, caches.createdTime, CheckRes.modifiedTime, caches.modifiedTime);
					caches.id = CheckRes.id;
					caches.syncedTime = CheckRes.modifiedTime;
					caches.order = 0;
					continue;
				}
				// already on the remote: upload its content instead
				caches.order ^= 1;
				caches.order |= 4;
				caches.id = rs.id;
			}

			// A check handles this page for the whole pass. The continue means any bit 8 or 4
			// still set waits for a later round.
			if ((caches.order & 16) != 0)
			{
				String path = store.pathOf(caches);
				if (rs == null)
				{
					SearchResult upRes = sendPage(16, path, rnb.id, caches.id, caches.name, caches.createdTime);
					if (!upRes.success)
					{
						return false;
					}
					rnb.children.addChild(rnb, 4, 0, upRes.id, caches.id, caches.name, caches.createdTime, upRes.modifiedTime, caches.modifiedTime);
					caches.id = upRes.id;
					caches.syncedTime = upRes.modifiedTime;
					caches.order = 0;
				}
				else
				{
					SearchResult upRes = sendPage(16, path, rnb.id, rs.id, caches.name, caches.createdTime);
					if (!upRes.success)
					{
						return false;
					}
					rs.modifiedTime = upRes.modifiedTime;
					caches.id = upRes.id;
					caches.syncedTime = upRes.modifiedTime;
					caches.order ^= 16;
				}
				continue;
			}

			if ((caches.order & 8) != 0 && rs != null)
			{
				// The parent id sent here is caches2.id; the create and check calls use rnb.id.
				SearchResult upRes = renamePage(caches2.id, rs.id, caches.name, caches.createdTime);
				if (!upRes.success)
				{
					return false;
				}
				rs.modifiedTime = upRes.modifiedTime;
				caches.syncedTime = upRes.modifiedTime;
				caches.order ^= 8;
			}

			if ((caches.order & 4) != 0)
			{
				if (rs != null)
				{
					if (!caches.id.equals(rs.id))
						caches.id = rs.id;
					// The existing remote page is overwritten with op=update, and the reply's id
					// and dt are adopted.
					SearchResult upRes = uploadPage(store.pathOf(caches), caches2.id, rs.id, caches.name, caches.createdTime);
					if (!upRes.success)
					{
						return false;
					}
					rs.modifiedTime = upRes.modifiedTime;
					caches.id = upRes.id;
					caches.syncedTime = upRes.modifiedTime;
					caches.order ^= 4;
				}
				else
				{
					// With no remote page, the content is sent as a create. On failure, order is
					// left unchanged.
					SearchResult upRes = sendPage(1, store.pathOf(caches), rnb.id, caches.id, caches.name, caches.createdTime);
					if (upRes.success)
					{
						rnb.children.addChild(rnb, 4, 0, upRes.id, caches.id, caches.name, caches.createdTime, upRes.modifiedTime, caches.modifiedTime);
						caches.id = upRes.id;
						caches.syncedTime = upRes.modifiedTime;
						caches.order = 0;
					}
				}
			}
		}
		return true;
	}



	// 只为同名节点更新同步时间，不自动创建节点
	boolean refreshTimestamps(Node2 lnb, Node2 rnb)
	{
		boolean res = false;
		int i = 0;
		for (i = lnb.children.items.size(); --i >= 0;)
		{
			Node2 lc = lnb.children.items.get(i);
			if (lc.type == 1)
			{
				// set value only if file name is unique
				if (lnb.isUniqueName(lc.name, lc))
				{
					Node2 rc = rnb.children.findByName(lc.name);
					if (rc != null)
					{
						res = refreshTimestamps(lc, rc);
						rc.syncedTime = lc.modifiedTime;
					}
				}
			}
			else if (lc.type == 2 || lc.type == 3)
			{
				// Section groups and sections are matched by name without the uniqueness check
				// that notebooks get.
				Node2 rc = rnb.children.findByName(lc.name);
				if (rc != null)
				{
					res = refreshTimestamps(lc, rc);
					rc.syncedTime = lc.modifiedTime;
				}
			}
		}
		return res;
	}
}
