/*
 * Maps a panorama, held as an ImageFormat split into rectangular image blocks, onto a unit sphere
 * drawn with OpenGL ES 1.x. loadResource reads or fetches the pano and stores it in imf.
 * onCreated, or the first render if nothing has been built yet, calls init, which builds one
 * vertex buffer per block plus texture-coordinate and index buffers that every block shares.
 * render then turns at most one block's bitmap into a texture per frame, draws the blocks already
 * turned into textures, and asks the RenderView for another frame while blocks remain. render,
 * onCreated and destroy synchronize on the body, so a release never overlaps a frame.
 */
package com.weltaria.photo4nex.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.weltaria.photo4nex.utils.SDCardUtil;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SphereBody extends AbstractBody {
	protected  int segW = 48;
	protected int segH = 32;
	protected FloatBuffer vertexBuffers[];
	protected FloatBuffer texBuffer,texBuffer2,texBuffer3,texBuffer4;
	protected ShortBuffer indexBuffer;
	protected int[] textureIds;
	protected ImageFormat imf;
	/**
	 * Quads per block along the longitude; with hBVCount each block carries (6+1) x (3+1) = 28
	 * vertices laid out row by row, the layout the single index buffer assumes.
	 */
	protected int wBVCount = 6;
	/**
	 * Quads per block along the latitude; init sizes the vertex, texture and index arrays from
	 * both counts together.
	 */
	protected int hBVCount = 3;
	
	/**
	 * Number of block columns and rows, rounded up so a partial last block still gets its own
	 * column or row.
	 */
	protected int wLen,hLen;
	protected int blockWidth;
	protected int blockHeight;
	
	/**
	 * Pixel size of the last column and row; they differ from blockWidth/blockHeight only when the
	 * pano does not divide evenly, and that difference selects the extra texture buffers.
	 */
	protected int lastBlockWidth;
	protected int lastBlockHeight;
	
	protected int textureID1;
	protected int textureID2;
	
	protected String textureUrl;
	
	protected RenderView renderView;
	/**
	 * Blocks turned into textures by render; compared with the block count to decide whether more
	 * frames are needed.
	 */
	private int bindNum = 0;
	public SphereBody(){
		
	}
	
	public SphereBody(RenderView renderView,Context ctx,String textureUrl){
		setContext(ctx);
		this.textureUrl = textureUrl;
		this.renderView = renderView;
	}
	
	/**
	 * Acts once init() has created textureIds or a pano has loaded. It locks the body, as render()
	 * and onCreated() do, so a frame in progress finishes before the fields are released.
	 */
	@Override
	public void destroy() {
		 if (textureIds != null || imf != null) {
			 synchronized (this) {
				 context = null;
				 if (imf != null) {
					 imf.destroy();
					 // With imf null, a later render() draws nothing and requests no more frames.
					 imf = null;
				 }
				 if (vertexBuffers != null) {
					 for (FloatBuffer fb : vertexBuffers) {
						 fb.clear();
					 }
				 }
				 renderView = null;
				 vertexBuffers = null;
				 textureIds = null;
				 if (texBuffer != null) {
					 texBuffer.clear();
				 }
				 if (indexBuffer != null) {
					 indexBuffer.clear();
				 }
			 }
			
	   }
	}
	

	@Override
	public void loadResource(final IResourceLoadListener listener) {
			// A missing or empty URL is reported as a failure at once, with no loader call.
			if(textureUrl == null || textureUrl.equals("")){
				listener.compled(this, false);
				return;
			}
			
			// A URL with a cached file on the SD card is read locally; otherwise it is fetched. A
			// value without "http:" or "https:" is treated as a local path.
			if(textureUrl.indexOf("http:")!= -1 || textureUrl.indexOf("https:")!= -1){			
				File file = new File(SDCardUtil.getImageName2(textureUrl));
				if(file.exists()){
					// Every callback here forwards progress and activity checks to the listener;
					// only imageForamtLoaded ends the load, storing the pano in imf on success so
					// onCreated or render can build from it.
					ImageLoader.getInstance().loadPanoLocal(SDCardUtil.getImageName2(textureUrl), new IImageLoadCallback() {
						
						@Override
						public void imageLoaded(Bitmap bitmap, String url, String relativePath) {
						}
						
						@Override
						public boolean isActive() {
							return listener.isActive();
						}
						
						@Override
						public void setLoadedSize(int loadedSize) {
							listener.setLoadedSize(loadedSize);
						}
						
						@Override
						public void imageForamtLoaded(ImageFormat imf, String url, String relativePath) {
							Log.e("imageForamtLoaded", (imf==null? "null":imf.getBlockCount()) + " " + relativePath);
							if(imf!=null){
								SphereBody.this.imf = imf;
								listener.compled(SphereBody.this, true);
							}else{
								listener.compled(SphereBody.this, false);
							}
						}
						
						@Override
						public void setTotalSize(int TotalSize) {
							listener.setTotalSize(TotalSize);
						}
					});
				
			}else{
				// No cached file: the loader fetches from the URL, with the same callback handling
				// as the cached branch.
				ImageLoader.getInstance().loadPano(textureUrl, new IImageLoadCallback() {
					
					@Override
					public void imageLoaded(Bitmap bitmap, String url, String relativePath) {
					}
					
					@Override
					public boolean isActive() {
						return listener.isActive();
					}
					
					@Override
					public void setLoadedSize(int loadedSize) {
						listener.setLoadedSize(loadedSize);
					}
					
					@Override
					public void imageForamtLoaded(ImageFormat imf, String url, String relativePath) {
						Log.e("imageForamtLoaded", (imf==null?"null":imf.getBlockCount()) + " " + relativePath);
						
						if(imf!=null){
							SphereBody.this.imf = imf;
							listener.compled(SphereBody.this, true);
						}else{
							listener.compled(SphereBody.this, false);
						}
					}

					@Override
					public void setTotalSize(int TotalSize) {
						listener.setTotalSize(TotalSize);
					}
				});
			}
		}else{					
			// A local path goes straight to loadPanoLocal, again with the same callback handling.
			ImageLoader.getInstance().loadPanoLocal(textureUrl, new IImageLoadCallback() {
				
				@Override
				public void imageLoaded(Bitmap bitmap, String url, String relativePath) {
					
				}
				
				@Override
				public boolean isActive() {
					return listener.isActive();
				}
				
				@Override
				public void setLoadedSize(int loadedSize) {
					listener.setLoadedSize(loadedSize);
				}
				
				@Override
				public void imageForamtLoaded(ImageFormat imf, String url, String relativePath) {
					Log.e("imageForamtLoaded", (imf==null? "null":imf.getBlockCount()) + " " + relativePath);
					if(imf!=null){
						SphereBody.this.imf = imf;
						listener.compled(SphereBody.this, true);
					}else{
						listener.compled(SphereBody.this, false);
					}
				}

				@Override
				public void setTotalSize(int TotalSize) {
					listener.setTotalSize(TotalSize);
				}
			});
		}
		}
	
	public void loadResource(int resourceId){
		Log.i("mwh", "loadResource");
		// The prepared pano is looked up under this path in the "Photo4nex" folder; if it is
		// absent, the resource bitmap is formatted under that path, loaded, and then recycled.
		String path = "Images" + File.separator + "panoeasy_welcome";
		File file = SDCardUtil.getFile("Photo4nex", path, false);
		if(file != null && file.exists() && file.isFile()){
			imf = ImageLoader.getInstance().loadPano(file);
		}else{
			Bitmap img = loadBitmap(resourceId);
			ImageLoader.getInstance().formatBitmap(img, path);
			imf = ImageLoader.getInstance().loadPano(file);
			img.recycle();
		}
		
	}

	@Override
	public synchronized void onCreated(GL10 gl, EGLConfig config) {
		long l1 = System.currentTimeMillis();	
		if (imf != null) {
			imf.load();
			init();
			bindNum = 0;
		}
		l1 = System.currentTimeMillis() -l1;
		Log.e("Create Time", l1 + " ");
	}

	
	protected void init() {
		int TW = imf.getWidth();
		int TH = imf.getHeight();//高度
		
		int blocks = imf.getBlockCount();
		
		float[][] vertices = new float[blocks][];
		int index[] = new int[blocks];
		for(int i = 0; i < blocks; i ++){
			vertices[i] = new float[(wBVCount + 1)  * 3*(hBVCount +1)];
			
			index[i] = 0;
		}

		blockWidth = imf.getBlockWidth();
		blockHeight = imf.getBlockHeight();
		
		// Worked example: TW = 5000 and blockWidth = 1024 give wLen = 4, remainder 904, so wLen
		// becomes 5 and lastBlockWidth 904.
		wLen = TW/blockWidth;
		hLen = TH/blockHeight;
		
		lastBlockWidth = blockWidth;
		lastBlockHeight = blockHeight;
		
		if(TW%blockWidth != 0){
			wLen ++;
			lastBlockWidth = TW%blockWidth;
		}
		
		if(TH%blockHeight != 0){
			hLen ++;
			lastBlockHeight = TH%blockHeight;
		}
		
		

		// Total quads around and down the whole sphere, e.g. 5 columns x 6 = 30 longitude steps.
		int wCount = wBVCount * wLen;
		int hCount = hBVCount * hLen;
		
		// Walks every grid point in row-major order from the top pole (l = 0, y = 1) to the bottom
		// pole (l = hCount, y = -1). Each block therefore receives its own points in its local
		// row-major order, ending as 4 rows of 7 points that match the shared indices.
		for(int l = 0; l <= hCount; l ++) {
			// 计算当前点在这条经线上的位置索引
			int hBlockIndex = l % hBVCount;
			int h = l / hBVCount;
			// 用来计算切平面半径的单位
			double avtSDlt = (double) l / hCount;  
			// 用来计算切平面法向量Y值的角度
			double rdtY = (0.5 - avtSDlt) * Math.PI;  
			// 计算切面圆半径
			double radiusDlt = Math.cos(rdtY);  
			// 切平面法向量Y值
			double avtXZDlt = Math.sin(rdtY);
			
			for(int j = 0; j <= wCount; j++) {
				// 计算当前点在这条纬线上的位置索引
				int wBlockIndex = j % wBVCount;
				// 计算所在的块位置
				int w = j / wBVCount;
				
				int blockId = w +  wLen* h ;
				
				// j = 0 and j = wCount give the same seam point: rdtXZ runs from PI down to -PI.
				double avtJDlt = 2D * j / wCount;  
				double rdtXZ = Math.PI - Math.PI * avtJDlt;  
				float dx = (float) (radiusDlt * Math.sin(rdtXZ));  // 法向量X  
				float dz = (float) (radiusDlt * Math.cos(rdtXZ));  // 法向量Z  
				float dy = (float) avtXZDlt;                  // 法向量Y  
				
				// On the bottom row or the closing seam column blockId falls outside the grid (j =
				// wCount gives column wLen), so such points are written only through the neighbour
				// cases below.
				if(j != wCount && l != hCount){
					vertices[blockId][index[blockId]++] = dx;  
					vertices[blockId][index[blockId]++] = dy;  
					vertices[blockId][index[blockId]++] = dz;
				}
				
				// 块边界上的顶点同时写入相邻的块
				int bb = blockId - 1;
				if(wBlockIndex == 0	&& j != 0 && (hBlockIndex != 0 || l==0))
				{
					vertices[bb][index[bb]++] = dx;  
					vertices[bb][index[bb]++] = dy;  
					vertices[bb][index[bb]++] = dz;
				}
				// Likewise a point on a block's top edge is the bottom edge of the block above;
				// corners are excluded except in column 0, which has no block to its left.
				bb  = blockId - wLen;
				if(hBlockIndex == 0	&& l != 0 &&(wBlockIndex != 0 || j==0))
				{
					vertices[bb][index[bb]++] = dx;  
					vertices[bb][index[bb]++] = dy;  
					vertices[bb][index[bb]++] = dz;
				}
				
				// A corner is shared by up to four blocks, so left, above and above-left get it
				// here. The left copy is skipped on the bottom row and the above copy on the seam
				// column, where blockId - 1 or blockId - wLen would not be that neighbour.
				if(wBlockIndex == 0	&& j != 0 && hBlockIndex == 0	&& l != 0)
				{
					bb = blockId - 1;
					if(l != hCount){
						vertices[bb][index[bb]++] = dx;  
						vertices[bb][index[bb]++] = dy;  
						vertices[bb][index[bb]++] = dz;
					}
						
					if(j != wCount){
						bb = blockId - wLen;
						vertices[bb][index[bb]++] = dx;  
						vertices[bb][index[bb]++] = dy;  
						vertices[bb][index[bb]++] = dz;
					}
					
					bb = blockId - wLen - 1;
					vertices[bb][index[bb]++] = dx;  
					vertices[bb][index[bb]++] = dy;  
					vertices[bb][index[bb]++] = dz;
				}
			}
		}

		int xl = wBVCount + 1;
		int yl = hBVCount + 1;

		// Texture coordinates for one full block: u = j/6 and v = i/3 over the 7 x 4 grid, so each
		// block's texture spans 0..1 both ways.
		float[] textureBuffer = new float[xl * yl * 2];	 //存放纹理坐标数据的数组
    	
    	int k=0;
    	for (int i = 0; i < yl; i++) {
    		double v = 1D * i / hBVCount;  // 计算当前点的纵坐标
            for (int j = 0; j < xl; j++) {
            	double u = 1D * j / wBVCount;   // 计算当前点的横坐标
           	    textureBuffer[k++] = (float) u;
           	    textureBuffer[k++] = (float) v; // 存放计算出来的纹理贴图坐标
            }
         }
    	
    	// A partial last column scales u by rx: blockWidth 1024 and lastBlockWidth 904 give rx =
    	// 903/1024 ≈ 0.882, so u runs 0..0.882.
    	if(lastBlockWidth != blockWidth){
    		double rx = (double)(lastBlockWidth - 1)/ (double)blockWidth;
    		float[] textureBuffer2 = new float[xl * yl * 2]; //存放纹理坐标数据的数组
       	    k=0;
       	    for (int i = 0; i < yl; i++) {
       	    	double v = 1D * i / hBVCount;  // 计算当前点的纵坐标
	            for (int j = 0; j < xl; j++) {
	            	double u = 1D * j * rx / wBVCount;   // 计算当前点的横坐标
	           	    textureBuffer2[k++] = (float) u;
	           	    textureBuffer2[k++] = (float) v; // 存放计算出来的纹理贴图坐标
	            }
	         }
       	 texBuffer2 = IBufferFactory.newFloatBuffer(textureBuffer2.length);
       	 texBuffer2.put(textureBuffer2);
    	 texBuffer2.position(0);
    	}
    	
    	// A partial last row scales v the same way by ry.
    	if(lastBlockHeight != blockHeight){
    		double ry = (double)(lastBlockHeight - 1)/(double)blockHeight;
    		float[] textureBuffer3 = new float[xl * yl * 2]; //存放纹理坐标数据的数组
       	    k=0;
       	    for (int i = 0; i < yl; i++) {
       	    	double v = 1D * i * ry / hBVCount;  // 计算当前点的纵坐标
	            for (int j = 0; j < xl; j++) {
	            	double u = 1D * j / wBVCount;   // 计算当前点的横坐标
	           	    textureBuffer3[k++] = (float) u;
	           	    textureBuffer3[k++] = (float) v; // 存放计算出来的纹理贴图坐标
	            }
	         }
       	 texBuffer3 = IBufferFactory.newFloatBuffer(textureBuffer3.length);
       	 texBuffer3.put(textureBuffer3);
    	 texBuffer3.position(0);
    	}
    	
    	// The bottom-right block, partial both ways, scales u and v.
    	if(lastBlockWidth != blockWidth && lastBlockHeight != blockHeight){
    		double ry = (double)(lastBlockHeight - 1)/(double)blockHeight;
    		double rx = (double)(lastBlockWidth - 1)/ (double)blockWidth;
    		float[] textureBuffer4 = new float[xl * yl * 2]; //存放纹理坐标数据的数组
    		k=0;
    		for (int i = 0; i < yl; i++) {
    			double v = 1D * i * ry / hBVCount;  // 计算当前点的纵坐标
    			for (int j = 0; j < xl; j++) {
    				double u = 1D * j * rx / wBVCount;   // 计算当前点的横坐标
    				textureBuffer4[k++] = (float) u;
    				textureBuffer4[k++] = (float) v; // 存放计算出来的纹理贴图坐标
    			}
    		}
    		texBuffer4 = IBufferFactory.newFloatBuffer(textureBuffer4.length);
    		texBuffer4.put(textureBuffer4);
    		texBuffer4.position(0);
    	}
    	
       	// Two triangles per quad, 6 x 3 x 2 x 3 = 108 indices; they index one block's local 28
       	// vertices, so every block reuses them. count is the first vertex of row i and count2 that
       	// of row i + 1.
       	short[] indexs = new short[wBVCount * hBVCount * 2 * 3];
       	k=0;
    	for (int i = 0; i < hBVCount; i++) {	//对i纬线循环
         	int count=i*(wBVCount+1);    //当前行前面的顶点数量
         	int count2 = count+ wBVCount +1;
            for (int j = 0; j < wBVCount; j++) {	//对j经线循环	
            	indexs[k++]=(short) (count+j);
            	indexs[k++]=(short) (count+j+1);
            	indexs[k++]=(short) (count2+j+1);
            	
            	indexs[k++]=(short) (count+j);
            	indexs[k++]=(short) (count2+j+1);
            	indexs[k++]=(short) (count2+j);
            }
         }
    	

    	vertexBuffers = new FloatBuffer[blocks];
    	for(int i = 0 ; i < vertexBuffers.length; i ++){
    		vertexBuffers[i] = IBufferFactory.newFloatBuffer(vertices[i].length);
    		vertexBuffers[i].put(vertices[i]);
    		vertexBuffers[i].position(0);
    	}
    	

    	texBuffer = IBufferFactory.newFloatBuffer(textureBuffer.length);
    	texBuffer.put(textureBuffer);
    	texBuffer.position(0);

    	indexBuffer = IBufferFactory.newShortBuffer(indexs.length);
		indexBuffer.put(indexs);
    	indexBuffer.position(0);

		// Sized per block but filled by render as blocks are turned into textures; render treats a
		// null array as "init not yet run".
		textureIds = new int[blocks];
	}
	
	private void bindTextures(GL10 gl) {
		for(int i = 0 ; i < textureIds.length; i++){
			ImageFormat.ImageBlock block = imf.getBlock(i);
			
			Bitmap bm = block.createBitmap();
			textureIds[i] = loadTexture(gl, bm);
			bm.recycle();
			block.destroy();
		}
	}

	
	public void renderBlock(GL10 gl,int blockId){
		if(textureIds == null){
			return;
		}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[blockId]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// Worked example: with wLen = 5, block 7 is column 2, row 1.
			int col= blockId%wLen;
			int row = blockId/wLen;
			
			// 最后一列/行的块可能不满，使用对应缩放过的纹理坐标
			if(lastBlockWidth != blockWidth && lastBlockHeight == blockHeight){
				if(col == wLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer2);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
				}
			}else if(lastBlockHeight != blockHeight && lastBlockWidth == blockWidth){
				if(row == hLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer3);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
				}
			}else if(lastBlockHeight != blockHeight && lastBlockWidth != blockWidth){				
				// With both partial, the bottom-right block takes texBuffer4, other last-column
				// blocks texBuffer2 and other last-row blocks texBuffer3.
				if(col == wLen-1 && row != hLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer2);
				}else if(row == hLen-1 && col != wLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer3);
				}else if(col == wLen-1 && row == hLen -1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer4);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
				}
			}
			else{				
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
			}
		
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[blockId]);

			// 108 indices, the full length of indexBuffer.
			gl.glDrawElements(GL10.GL_TRIANGLES, wBVCount * hBVCount * 2 * 3,
					GL10.GL_UNSIGNED_SHORT, indexBuffer);

		
	}
	
	
	public boolean isBlockBinded(){
		// True once render has turned as many blocks into textures as imf holds.
		return bindNum == imf.getBlockCount();
	}
	
	@Override
	public synchronized void render(GL10 gl) {
		if (imf != null){
			// Builds the mesh lazily when the pano arrived after the last onCreated.
			if(textureIds == null){
				onCreated(null, null);
			}
			synchronized(textureIds){
				gl.glFrontFace(GL10.GL_CW);
		        gl.glEnable(GL10.GL_DEPTH_TEST);
		        
		        //启用顶点和纹理数组
		        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				gl.glActiveTexture(GL10.GL_TEXTURE0); 
				
				// 每帧最多绑定一个新纹理块
				for(int i = 0; i < textureIds.length; i++){
					ImageFormat.ImageBlock block = imf.getBlock(i);
					if(block == null || block.isDestroyed()){
						renderBlock(gl, i);
						continue;
					}
					Bitmap bm = block.createBitmap();
					textureIds[i] = loadTexture(gl, bm);
					bm.recycle();
					block.destroy();          	
					bindNum ++;
		         	renderBlock(gl, i);
		         	break;
		        }
		        
		        //禁用顶点和纹理数组
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			}
			
			// Requests another frame while blocks remain, so uploading continues without other
			// input.
			if (imf != null && bindNum < imf.getBlockCount()) {
				renderView.requestRender();
			}
		}
	}

}
