package com.dev.app.talal.madah;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An HTTP server on loopback for the tests: serves the bodies put under each path, 404 elsewhere. */
public class LoopbackServer implements AutoCloseable
{
	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();
	private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
	// A held body must not keep the server from answering other requests
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public LoopbackServer() throws IOException
	{
		this(0);
	}

	/**
	 * A server on that port, for the album tracks whose address names it; 0 takes a free one. A
	 * port that another test run holds is waited for.
	 */
	public LoopbackServer(int port) throws IOException
	{
		server = bind(port, System.currentTimeMillis() + 60000);
		server.createContext("/", exchange -> {
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			if (body == null)
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
				exchange.sendResponseHeaders(200, body.length);
				CountDownLatch hold = holds.get(exchange.getRequestURI().getPath());
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body, 0, body.length / 2);
					out.flush();
					if (hold != null)
					{
						hold.await(10, TimeUnit.SECONDS);
					}
					out.write(body, body.length / 2, body.length - body.length / 2);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
			exchange.close();
		});
		server.setExecutor(executor);
		server.start();
	}

	private static HttpServer bind(int port, long deadline) throws IOException
	{
		try
		{
			return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		}
		catch (java.net.BindException e)
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw e;
			}
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException interrupted)
			{
				throw e;
			}
			return bind(port, deadline);
		}
	}

	/** Serves body under path with the given content type; returns its URL. */
	public String put(String path, String contentType, byte[] body)
	{
		bodies.put(path, body);
		types.put(path, contentType);
		return url(path);
	}

	/** Serves body like put, but holds back its second half until the returned latch counts down. */
	public CountDownLatch putHeld(String path, String contentType, byte[] body)
	{
		CountDownLatch hold = new CountDownLatch(1);
		holds.put(path, hold);
		put(path, contentType, body);
		return hold;
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
		executor.shutdownNow();
	}
}
