package es.midetec.culturemapp.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.config.RefreshIndicator;
import e.a.a.c.session.SessionInfo;
import app.guide.util.ApiCache;
import app.guide.util.GuideStorage;
import app.guide.util.ImageUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import androidx.collection.ArrayMap;

import es.midetec.culturemapp.App;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Clase que proporciona la funcionalidad de realizar peticiones HTTP, cuyo retorno puede ser tanto binario como de texto
 */
public final class HttpRequest
{
	public final static List<DownloadImageTask> pendingTasks = new ArrayList<DownloadImageTask>();
	public final static Map<String,Date> expirations = new ArrayMap<String,Date>();
	public static DiskLruCache diskCache;

	/**
	 * Clase que representa los tamaños de imagenes que se almacenan en disco, en fomato Base64
	 */
	public static enum CacheSizes { ORIGINAL }

	/**
	 * Inicialización de la caché de imágenes en disco
	 */
	static
	{
		// This runs on first use of HttpRequest, so the application Context must already be
		// obtainable at that moment.
		File cacheFile = GuideStorage.getCacheFile(App.getComponent(Context.class),"image-cache");

		try
		{
			if ( !cacheFile.exists() )
				cacheFile.mkdirs();

			// Each entry holds two values: index 0 is the date in milliseconds as text, index 1 is
			// the Base64 image. The size limit is 1 GiB, which is 1,073,741,824 bytes. If opening
			// fails, diskCache stays null and getDiskCache() returns null.
			diskCache = DiskLruCache.open(cacheFile,3,2,Math.round(1024f*1024f*1024f*1f));
		}
		catch ( IOException e )
		{
			diskCache = null;
			e.printStackTrace();
		}

		App.getLogger().logObject(HttpRequest.class,"Configuración de cliente HTTP: [Timeout cnx: 50000]");
	}

	/**
	 * Clase que gestiona las imagenes cacheadas en disco
	 */
	public static class ImageDiskCache
	{
		/**
		 * Convierte cadena de texto a la clave de la cache
		 * @param input key
		 * @return Clave
		 */
		public static String toCacheKey(String input)
		{
			String output = input.replaceAll("[^a-z0-9_-]","-");

			// The tail is kept because it holds the file name. With the 9-character "_original"
			// suffix, a key is at most 64 characters, DiskLruCache's limit.
			if ( output.length() > 55 )
				output = output.substring(output.length() - 55);

			return output;
		}

		/**
		 * Obtener cadena de texto que forma el tamaño
		 * @param size
		 * @return cadena de texto
		 */
		public static String sizeSuffix(CacheSizes size)
		{
			// Every size maps to "_original", and saveBitmap always writes ORIGINAL, so all sizes
			// read the same entry.
			switch ( size )
			{
				default:
					return "_original";
			}
		}

		/**
		 * Método que obtiene la fecha en la que se cacheo una imagen
		 * @param url
		 * @return fecha de la cache
		 */
		public static Date getCachedDate(String url)
		{
			// Epoch 0 means "not cached" to every caller. An entry stored with date 0 therefore
			// looks uncached and is downloaded again.
			Date imageDate = new Date(0);

			String key = toCacheKey(url);
			DiskLruCache.Snapshot snapshot = null;

			try
			{
				snapshot = getDiskCache().get(key + sizeSuffix(CacheSizes.ORIGINAL));

				if ( snapshot != null )
					imageDate = new Date(Long.valueOf(snapshot.getString(0)));
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if ( snapshot != null )
					snapshot.close();
			}
			return imageDate;
		}

		/**
		 * Método que obtiene un Bitmap desde el caché
		 * @param url
		 * @param ifModifiedSince
		 * @param size
		 * @return imagen Bitmap
		 */
		public static Bitmap loadCachedBitmap(String url, Date ifModifiedSince, CacheSizes size)
		{
			Bitmap image = null;
			String key = toCacheKey(url);
			DiskLruCache.Snapshot snapshot = null;

			try
			{
				snapshot = getDiskCache().get(key + sizeSuffix(size));

				if ( snapshot != null )
				{
					Date imageDate = new Date(Long.valueOf(snapshot.getString(0)));

					// A null or zero ifModifiedSince skips the freshness check. Otherwise the
					// entry is returned only if its date is not after ifModifiedSince.
					if ( ifModifiedSince == null || ifModifiedSince.getTime() == 0 || !imageDate.after(
							ifModifiedSince) )
						image = ImageUtils.decodeBase64(snapshot.getString(1));
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				if ( snapshot != null )
					snapshot.close();
			}
			return image;
		}

		/**
		 * Metodo que guarda un Bitmap en el caché
		 * @param url
		 * @param date
		 * @param image
		 * @return Devuelve true si se guarda correctamente y false en caso contrario
		 */
		public static boolean saveBitmap(String url, Date date, Bitmap image)
		{
			String key = toCacheKey(url);
			DiskLruCache.Editor editor = null;

			try
			{
				editor = getDiskCache().edit(key + sizeSuffix(CacheSizes.ORIGINAL));

				editor.set(0,String.valueOf(date.getTime()));
				editor.set(1,ImageUtils.encodeToBase64(image));
				editor.commit();

				return true;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			catch ( OutOfMemoryError e )
			{
			}
			finally
			{
				// This discards a half-written entry when encoding or writing fails, including an
				// OutOfMemoryError from Base64 encoding.
				if ( editor != null )
					editor.abortUnlessCommitted();
			}
			return false;
		}
	}

	/**
	 * Interfaz que se utiliza para comunicar que se ha cargado un Bitmap
	 */
	public interface BitmapCallback
	{
		/**
		 * Método que se utiliza para informar que se ha cargado una imagen
		 * @param image
		 */
		public void onBitmapLoaded(Bitmap image);
	}

	/**
	 * Clase que gestiona la descarga de imagenes mediante el API de Android "AsyncTask"
	 * Almacena en cache las imagenes descargadas
	 */
	public static class DownloadImageTask extends AsyncTask<Void,Integer,Bitmap>
	{
		public String url;
		public ImageView imageView;
		public RefreshIndicator indicator;
		public BitmapCallback callback;
		public CacheSizes sizes;
		public UUID requestId;
		public boolean transparentBackground;
		public boolean indicatorShown;

		/**
		 *  Constructor
		 * @param url
		 * @param imageView
		 * @param indicator
		 * @param callback
		 * @param sizes
		 * @param transparentBackground
		 */
		public DownloadImageTask(String url, ImageView imageView, RefreshIndicator indicator, BitmapCallback callback, CacheSizes sizes, boolean transparentBackground)
		{
			this.url = url;
			this.imageView = imageView;
			this.indicator = indicator;
			this.sizes = sizes;
			this.callback = callback;
			this.requestId = UUID.randomUUID();
			this.transparentBackground = transparentBackground;

			App.getLogger().logObject(DownloadImageTask.class,"Tarea download image creada: " + requestId.toString());
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			App.getLogger().logObject(DownloadImageTask.class,"Tarea download image pre-inicio: " + requestId.toString());

			if ( indicator != null && !indicator.isRefreshing() )
			{
				indicator.setRefreshing(true);
				indicatorShown = true;
			}
		}

		@Override
		public Bitmap doInBackground(Void... params)
		{
			App.getLogger().logObject(DownloadImageTask.class,"Tarea download image iniciada: " + requestId.toString());

			Date imageDate = ImageDiskCache.getCachedDate(url);
			boolean noCache = imageDate.getTime() == 0;
			Bitmap bitmap = null;

			// Se descarga si no hay cache o si ha vencido el plazo de la ultima comprobacion
			if ( noCache
				 || (!expirations.containsKey(url) || expirations.get(url).before(new Date())) )
			{
				// downloadBitmap overwrites imageDate with the server's date when it accepts a
				// newer image, and saveBitmap below stores that same object. So the cache records
				// the server date, or the download time when the server gives none.
				bitmap = downloadBitmap(url,imageDate);
				Date expirationTime = new Date();

				// The recheck window is 30 min = 1,800,000 ms. It is set even when the download
				// failed, so a failing URL is not retried within that window.
				expirationTime.setTime(expirationTime.getTime() + (30 * 60 * 1000));
				expirations.put(url,expirationTime);
			}
			try
			{
				if ( noCache )
				{
					App.getLogger().logObject(DownloadImageTask.class,"Tarea download image no presente en cache: " + requestId.toString());

					if ( bitmap == null )
					{
						App.getLogger().logObject(DownloadImageTask.class,"Tarea download image no se pudo descargar: " + requestId.toString());

						return getPlaceholder();
					}
					else
					{
						ImageDiskCache.saveBitmap(url,imageDate,bitmap);

						App.getLogger().logObject(DownloadImageTask.class,"Tarea download image descargada, procesada y cacheada: " + requestId.toString());

						return ImageDiskCache.loadCachedBitmap(url,null,sizes);
					}
				}
				else
				{
					App.getLogger().logObject(DownloadImageTask.class,"Tarea download image presente en cache: " + requestId.toString());

					if ( bitmap == null )
					{
						App.getLogger().logObject(DownloadImageTask.class,"Tarea download image retornando de cache: " + requestId.toString());

						return ImageDiskCache.loadCachedBitmap(url,null,sizes);
					}
					else
					{
						App.getLogger().logObject(DownloadImageTask.class,
								"Tarea download image descargada imagen más actual que presente en cache: " + requestId.toString());

						ImageDiskCache.saveBitmap(url,imageDate,bitmap);
						return ImageDiskCache.loadCachedBitmap(url,null,sizes);
					}
				}
			}
			finally
			{
				// The downloaded bitmap is recycled here, so the return values above are always
				// fresh copies decoded from the cache. If saveBitmap failed, the no-cache branch
				// returns null, not the placeholder.
				if ( bitmap != null )
					bitmap.recycle();
			}
		}

		@Override
		public void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);

			App.getLogger().logObject(DownloadImageTask.class,"Tarea download image finalizando: " + requestId.toString());

			// This switches off only an indicator that this task switched on itself, so another
			// task's indicator is left alone.
			if ( indicatorShown )
				indicator.setRefreshing(false);

			if ( transparentBackground )
			{
				imageView.setBackgroundColor(Color.TRANSPARENT);

				if ( bitmap != null )
					bitmap.setHasAlpha(true);
			}
			imageView.setImageBitmap(bitmap);

			if ( callback != null )
				callback.onBitmapLoaded(bitmap);

			if ( getPendingTasks().contains(this) )
			{
				getPendingTasks().remove(this);
				App.getLogger().logObject(DownloadImageTask.class,"Tarea download image eliminada: " + requestId.toString() + ", tareas: " + getPendingTasks().size());
			}
		}

		/**
		 * Metodo que realiza la descarga de imagenes
		 * @param url
		 * @param imageDate
		 * @return Devuelve un bitmap con la imagen descargada
		 */
		public static Bitmap downloadBitmap(String url, Date imageDate)
		{
			HttpURLConnection connection = null;
			Bitmap bitmap = null;
			InputStream stream = null;

			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(HttpRequest.timeout);
				connection.setReadTimeout(HttpRequest.timeout);

				connection.connect();

				int responseCode = connection.getResponseCode();

				if ( responseCode == HttpURLConnection.HTTP_OK )
				{
					long lastModified = 0;

					// The date is taken from Last-Modified, then Expires, then Date, whichever is
					// first non-zero.
					if ( connection.getLastModified() != 0 )
						lastModified = connection.getLastModified();
					else if ( connection.getExpiration() != 0 )
						lastModified = connection.getExpiration();
					else if ( connection.getDate() != 0 )
						lastModified = connection.getDate();

					// The image is downloaded only when nothing is cached, the server gives no
					// date, or the server copy is newer. Otherwise this returns null, which
					// callers read as "keep the cached copy".
					if ( imageDate.getTime() == 0 || lastModified == 0 || new Date(lastModified).after(imageDate) )
					{
						// Without a server date the download time is kept, as 0 would read as uncached.
						imageDate.setTime(lastModified != 0 ? lastModified : new Date().getTime());

						stream = connection.getInputStream();
						bitmap = BitmapFactory.decodeStream(stream);

						if ( App.isEnabled )
							App.getLogger().logObject(HttpRequest.class,"Respuesta obtenida, url:" + url);
					}
				}
				else
					App.getLogger().logObject(HttpRequest.class,"Error en petición, [Url:" + url + "] [Código:" + responseCode + "]");

			}
			catch ( OutOfMemoryError e )
			{
				App.getLogger().logObject(HttpRequest.class,"Error en petición, mensaje: " + url + ", mensaje: " + e.getMessage());
			}
			catch ( Exception e )
			{
				App.getLogger().logObject(HttpRequest.class,"Error en petición, mensaje: " + url + ", mensaje: " + e.getMessage());
			}
			finally
			{
				if ( stream != null )
				{
					try
					{
						stream.close();
					}
					catch ( IOException ex )
					{
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * Método que devuelve el mapa de expiración de las imagenes
	 * @return diccionario <url,fecha>
	 */
	public static Map getExpirations()
	{
		return expirations;
	}

	/**
	 * Método que devuelve un Bitmap vacio
	 * @return bitmap vacio
	 */
	public static Bitmap getPlaceholder()
	{
		return createBlankBitmap();
	}

	/**
	 * Método que devuelve una lista de tareas pendientes
	 * @return lista de tareas
	 */
	public static List getPendingTasks()
	{
		return pendingTasks;
	}

	/**
	 * Método que devuelve la cache
	 * @return cache
	 */
	public static DiskLruCache getDiskCache()
	{
		return diskCache;
	}

	/**
	 * Método que crea un Bitmap vacío de 600x320
	 */
	public static Bitmap createBlankBitmap()
	{
		// 600 × 320 × 4 bytes = 768,000 bytes. A new bitmap's pixels are zero, so it is fully
		// transparent.
		return Bitmap.createBitmap(600,320,Bitmap.Config.ARGB_8888);
	}

	/**
	 * Método que cancela las tareas pendientes de descarga
	 */
	public static void cancelPendingTasks()
	{
		App.getLogger().logObject(HttpRequest.class,"Limiando tareas pendientes");
		synchronized ( pendingTasks )
		{
			// Only RUNNING tasks are cancelled. Tasks still pending are dropped from the list but
			// go on to execute.
			for ( DownloadImageTask task : pendingTasks )
				if ( task.getStatus() == AsyncTask.Status.RUNNING )
					task.cancel(true);

			pendingTasks.clear();
		}
	}

	/**
	 * Método que guardar las imagenes en cache
	 * @param close Se utiliza para cerrar la salida del cache
	 */
	public static void flushDiskCache(boolean close)
	{
		try
		{
			diskCache.flush();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		if ( close )
		{
			try
			{
				diskCache.close();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Método que carga una imagen desde una URL y la almacena en cache
	 * @param url
	 * @param size
	 * @return Devuelve la imagen
	 */
	public static Bitmap loadImage(String url, CacheSizes size)
	{
		Date date = ImageDiskCache.getCachedDate(url);
		boolean noCache = date.getTime() == 0;

		if ( !noCache )
			return ImageDiskCache.loadCachedBitmap(url,null,size);

		// Passing epoch 0 makes downloadBitmap accept any image. This path stores the current time
		// rather than the server date. It returns the downloaded bitmap itself, while the cached
		// path returns a decoded copy.
		Bitmap bitmap = DownloadImageTask.downloadBitmap(url,new Date(0));

		if ( bitmap != null )
		{
			ImageDiskCache.saveBitmap(url,new Date(),bitmap);
			return bitmap;
		}

		return null;
	}

	/**
	 * Valor del tiempo máximo para establecer una conexión con el servidor
	 */
	private final static int timeout = 50000;

	/**
	 * Método que realiza una peticion POST de forma sincrona
	 * @param url
	 * @param params Parámetros de la petición
	 * @return Devuelve los datos enviados desde el servidor en formato texto, encapsulados en un objeto de tipo "SessionInfo"
	 */
	public static SessionInfo postRequest(String url, Map.Entry<String,String>... params)
	{
		App.getLogger().logObject(HttpRequest.class,"Solicitando URL POST: " + url);

		SessionInfo result = new SessionInfo();

		//Se recorren la lista de parametros para añadir las datos correspondientes al resultado si así lo fuese.
		for ( Map.Entry<String,String> param : params )
		{
			if ( param.getKey().equals("command") )
			{
				result.command = param.getValue();

				App.getLogger().logObject(HttpRequest.class,"Parametro: [Nombre: " + param.getKey() + "] [Valor: " + param.getValue() + "]");
			}
			else if ( param.getKey().equals("id") )
			{
				result.cacheKey = param.getValue();

				App.getLogger().logObject(HttpRequest.class,"Añadidas claves al resultado: " + param.getValue());
			}
			else if ( param.getKey().equals("uuid") )
			{
				// UUID.fromString throws IllegalArgumentException for a malformed value, before
				// any request is made.
				result.requestId = UUID.fromString(param.getValue());

				App.getLogger().logObject(HttpRequest.class,"Añadida uuid de petición al resultado: " + param.getValue());
			}
		}
		boolean handled = false;

		//En modo mock la respuesta se obtiene localmente, salvo para las peticiones getSpeaker
		if ( App.isMockMode )
		{
			App.getLogger().logObject(HttpRequest.class,"Respuesta en mock mode");

			// The mock key is built from raw, unencoded values and always starts with "?&". It
			// must match the keys stored by ApiCache exactly.
			url = url + "?";

			for ( Map.Entry<String,String> param : params )
				if ( !param.getKey().equals("uuid") )
				{
					url = url + "&" + param.getKey() + "=" + param.getValue();
					App.getLogger().logObject(HttpRequest.class,"Parametro: [Nombre: " + param.getKey() + "] [Valor: " + param.getValue() + "]");
				}

			// Requests whose query has "getSpeaker" followed by another parameter still go to the
			// network. "url?&command=getSpeaker&id=7" matches, but with getSpeaker as the last
			// value there is no "&" after it. The network request then uses this extended URL.
			if ( !url.contains("getSpeaker&") )
			{
				result.body = ApiCache.getResponse(url);
				handled = true;
			}
			App.getLogger().logObject(HttpRequest.class,"Respuesta obtenida:\n" + result.body);
		}

		if ( !handled )
		{
			HttpURLConnection connection = null;

			//Se crea el objeto correspondiente a la peticion HTTP al que se le añaden los parametros y se envia al servidor. Del resultado se procesa unicamente el resultado en formato texto.

			OutputStream outputStream = null;
			InputStream inputStream = null;

			try
			{

				App.getLogger().logObject(HttpRequest.class,
						"Request: id: " + String.valueOf(result.requestId) + " url:" + url);

				connection = (HttpURLConnection) new URL(url).openConnection();

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);

				String query = buildQueryString(params);

				App.getLogger().logObject(HttpRequest.class,
						"Añadidos parámetros de peticion: id: " + String.valueOf(result.requestId) + " querystring:" + query);

				outputStream = connection.getOutputStream();

				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));

				writer.write(query);
				writer.flush();
				writer.close();
				outputStream.close();

				connection.connect();

				int responseCode = connection.getResponseCode();

				// On a non-200 code or an exception, body is not assigned by this method.
				if ( responseCode == HttpURLConnection.HTTP_OK )
				{
					inputStream = connection.getInputStream();

					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
					String buffer;
					StringBuffer storedBuffer = new StringBuffer();

					// readLine drops line terminators, so a multi-line response is joined into one
					// line.
					while ( (buffer = reader.readLine()) != null )
						storedBuffer.append(buffer);
					reader.close();

					result.body = storedBuffer.toString();

					if ( App.isEnabled && !App.isReady )
						App.getLogger().logObject(HttpRequest.class,"Respuesta obtenida, url:" + url);
					else
						App.getLogger().logObject(HttpRequest.class,"Respuesta obtenida, url:" + url + "\n" + result.body);
				}
				else
					App.getLogger().logObject(HttpRequest.class,"Error en petición, [Url:" + url + "] [Código:" + responseCode + "]");
			}
			catch ( Exception e )
			{
				App.getLogger().logObject(HttpRequest.class,
						"Error en petición, mensaje: " + url + ", mensaje: " + e.getMessage());
			}
			finally
			{
				if ( outputStream != null )
				{
					try
					{
						outputStream.close();
					}
					catch ( IOException ex )
					{
					}
				}

				if ( inputStream != null )
				{
					try
					{
						inputStream.close();
					}
					catch ( IOException ex )
					{
					}
				}
			}
		}
		return result;
	}

	/**
	 * Método que lee una imagen desde cache utilizando como referencia la url y el tamaño
	 * @param url
	 * @param size
	 * @return imagen cacheada o null
	 */
	public static Bitmap loadBitmap(String url, CacheSizes size)
	{
		return ImageDiskCache.loadCachedBitmap(url,null,size);
	}

	/**
	 * Método que se utiliza para establecer el origen de una imagen a través de una URL
	 * @param imageView
	 * @param url
	 * @param size
	 */
	public static void setImageFromUrl(ImageView imageView, String url, CacheSizes size)
	{
		App.getLogger().logObject(HttpRequest.class,"Estableciendo imagen URL en imageview 1: " + url);
		setImageFromUrl(null,imageView,url,null, size,false);
	}

	/**
	 * Método que se utiliza para establecer el origen de una imagen a través de una URL
	 * @param indicator
	 * @param imageView
	 * @param url
	 * @param size
	 */
	public static void setImageFromUrl(RefreshIndicator indicator, ImageView imageView, String url, CacheSizes size)
	{
		App.getLogger().logObject(HttpRequest.class,"Estableciendo imagen URL en imageview 2: " + url);
		setImageFromUrl(indicator,imageView,url,null, size,false);
	}

	/**
	 * Método que se utiliza para establecer el origen de una imagen a través de una URL
	 * @param indicator
	 * @param imageView
	 * @param url
	 * @param size
	 * @param transparentBackground
	 */
	public static void setImageFromUrl(RefreshIndicator indicator, ImageView imageView, String url, CacheSizes size, boolean transparentBackground)
	{
		App.getLogger().logObject(HttpRequest.class,"Estableciendo imagen URL en imageview 4: " + url);

		try
		{
			// Any exception while creating or launching the task is swallowed. If execute is what
			// throws, the task is already in pendingTasks.
			setImageFromUrl(indicator,imageView,url,null, size,transparentBackground);
		}
		catch(Exception e) {
			// Los errores al lanzar la tarea se ignoran
		}
	}

	/**
	 * Método que se utiliza para establecer el origen de una imagen a través de una URL
	 * @param indicator
	 * @param imageView
	 * @param url
	 * @param callback
	 * @param size
	 * @param transparentBackground
	 */
	public static void setImageFromUrl(RefreshIndicator indicator, ImageView imageView, String url, BitmapCallback callback, CacheSizes size, boolean transparentBackground)
	{
		App.getLogger().logObject(HttpRequest.class,"Estableciendo imagen URL en imageview 3: " + url);
		AsyncTask<Void,Integer,Bitmap> task = new DownloadImageTask(url,imageView,indicator,callback, size,transparentBackground);

		// The task is listed before execute so that cancelPendingTasks can reach it. onPostExecute
		// removes it again.
		pendingTasks.add((DownloadImageTask) task);
		App.getLogger().logObject(HttpRequest.class,"Total tareas: " + pendingTasks.size());
		task.execute(new Void[0]);
	}

	/**
	 * String devuelto para dar forma al parámetro "QueryString" de cada petición
	 * @param params
	 * @return Devuelve un "querystring"
	 * @throws UnsupportedEncodingException
	 */
	public static String buildQueryString(Map.Entry<String,String>[] params) throws UnsupportedEncodingException
	{
		StringBuilder textBuilder = new StringBuilder();
		boolean first = true;

		for ( Map.Entry<String,String> param : params )
		{
			// "id" and "uuid" are kept only in the result and never sent. For command=list, id=5,
			// q=a b the query is "command=list&q=a+b".
			if ( !param.getKey().equals("id") && !param.getKey().equals("uuid") )
			{
				if ( first )
					first = false;
				else
					textBuilder.append("&");

				textBuilder.append(URLEncoder.encode(param.getKey(),"UTF-8"));
				textBuilder.append("=");
				textBuilder.append(URLEncoder.encode(param.getValue(),"UTF-8"));
			}
		}
		return textBuilder.toString();
	}
}
