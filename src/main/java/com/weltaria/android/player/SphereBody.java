/*
 * Draws a tiled panorama image on a unit sphere, with one mesh and one texture per image block.
 * loadResource gets an ImageFormat from ImageLoader, from a URL, a local source or a bundled
 * drawable, and reports success or failure to the listener. onCreated then loads it and calls
 * init, which builds a 7 by 4 vertex grid for each block plus texture coordinate and index buffers
 * that all blocks share. render uploads block textures over successive frames, draws the blocks,
 * and keeps asking renderView for frames until bindNum reaches the block count. onCreated, render
 * and destroy synchronize on the body.
 */
package com.weltaria.android.player;

import com.weltaria.photo4nex.play.*;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SphereBody extends AbstractBody {

	/**
	 * Chooses loadPano (network) or loadPanoLocal in loadResource.
	 */
	private boolean net;
	/**
	 * Set by loadResource and dropped by destroy; render does nothing while it is null.
	 */
	protected ImageFormat	imf;

	protected String textureUrl;
	protected RenderView renderView;
	
	private int bindNum = 0;

	public SphereBody() {
		super();
	}
	
	public SphereBody( RenderView renderView, Context context, String textureUrl,boolean net) {
		this.setContext(context);
		this.textureUrl = textureUrl;
		this.renderView = renderView;
		this.net = net;
	}

	protected int	textureID1, textureID2;
	protected FloatBuffer[]	vertexBuffers;
	protected FloatBuffer texBuffer,texBuffer2,texBuffer3,texBuffer4;
	protected ShortBuffer indexBuffer;

	/**
	 * One texture name per image block, created as zeros at the end of init and filled as render
	 * uploads blocks; render treats null as "init has not run yet".
	 */
	protected int[] textureIds;
	
	protected int segW = 48,segH = 32;

	/**
	 * Quads per block across and down, so each block mesh has (6+1)*(3+1) = 28 vertices (84
	 * floats) and 6*3*2 = 36 triangles.
	 */
	protected int wBVCount = 6,hBVCount = 3;

	/**
	 * Set by init: wLen and hLen count block columns and rows, and lastBlockWidth and
	 * lastBlockHeight are the pixel sizes of the final column and row, equal to the full block
	 * size when the image divides evenly.
	 */
	protected int wLen,hLen,blockWidth,blockHeight,lastBlockWidth,lastBlockHeight;
	
	@Override
	public void destroy() {
		// Nothing is released unless init has run, because textureIds is only created there, or a
		// pano has loaded. The lock is the body's own, which render and onCreated hold while they
		// use the fields.
		if(textureIds!=null||imf!=null){
			synchronized (this) {
				this.context = null;
				if (imf != null) {
					imf.destroy();
					imf = null;
				}
				if (vertexBuffers != null) {
					for (FloatBuffer vb : vertexBuffers) {
						vb.clear();
					}
				}
				this.renderView = null;
				this.vertexBuffers = null;
				this.textureIds = null;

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
		if(net){
			ImageLoader.getInstance().loadPano(
					this.textureUrl,new IImageLoadCallback() {

						@Override
						public boolean isActive() {
							return listener.isActive();
						}

						@Override
						public void imageLoaded(Bitmap bitmap, String url,
								String relativePat) {
						}

						@Override
						public void imageForamtLoaded(ImageFormat imf,
								String url, String relativePat) {
							Log.e("imageForamtLoaded", (imf==null?"null":imf.getBlockCount())+" "+relativePat);
							if (imf != null) {
								// imf is stored before success is reported, so it is already set
								// when the listener hears of it.
								SphereBody.this.imf = imf;
								listener.compled(SphereBody.this, true);
							} else {
								listener.compled(SphereBody.this, false);
							}

						}

						@Override
						public void setLoadedSize(int size) {
							listener.setLoadedSize(size);

						}

						@Override
						public void setTotalSize(int totalSize) {
							listener.setTotalSize(totalSize);

						}
					});
		}else{
			ImageLoader.getInstance().loadPanoLocal(
					this.textureUrl,new IImageLoadCallback() {

						@Override
						public boolean isActive() {
							return listener.isActive();
						}
						
						@Override
						public void imageLoaded(Bitmap bitmap, String url,
								String relativePat) {
						}

						@Override
						public void imageForamtLoaded(ImageFormat imf,
								String url, String relativePat) {
							Log.e("imageForamtLoaded", (imf==null?"null":imf.getBlockCount())+" "+relativePat);
							if (imf != null) {
								SphereBody.this.imf = imf;
								listener.compled(SphereBody.this, true);
							} else {
								listener.compled(SphereBody.this, false);
							}
							
						}

						@Override
						public void setLoadedSize(int size) {
							listener.setLoadedSize(size);
							
						}
						
						@Override
						public void setTotalSize(int totalSize) {
							listener.setTotalSize(totalSize);
							
						}
					});
		}
	}
	

	/**
	 * Synchronous variant: it loads a formatted copy of the welcome image from the SD card if one
	 * exists; otherwise it decodes the drawable, has ImageLoader format it under the same path,
	 * and then loads the pano from that file.
	 */
	public void loadResource(int drawable) {
		Log.i("mwh", "loadResource");
		String path = "Images" + File.separator + "panoeasy_welcome";
		File file = SDCardUtil.getFile("XinYi",path, true);
		if (file != null && file.exists() && file.isFile()) {
			imf = ImageLoader.getInstance().loadPano(file);
		} else {
			Bitmap bitmap = loadBitmap(drawable);
			ImageLoader.getInstance().formatBitmap(bitmap, path);
			imf = ImageLoader.getInstance().loadPano(file);
			bitmap.recycle();
		}
	}

	/**
	 * Uses neither argument, so render can call it with nulls. It does nothing until a pano is
	 * set, and it resets bindNum because init replaces textureIds with zeros, so every block must
	 * be uploaded and counted again.
	 */
	@Override
	public synchronized void onCreated(GL10 gl, EGLConfig config) {

		long t = System.currentTimeMillis();
		if (imf != null) {
			imf.load();
			init();
			bindNum = 0;
		}
		Log.e("Create Time",System.currentTimeMillis()-t+" ");

	}

	

	protected void init() {

		int width = this.imf.getWidth();
		int height = this.imf.getHeight();

		int bcnt = imf.getBlockCount();
		float blockVertices[][] = new float[bcnt][];
		int blockIndexs[] = new int[bcnt];
		for (int i = 0; i < bcnt; ++i) {
			blockVertices[i] = new float[(wBVCount + 1) * (hBVCount + 1) * 3];
			blockIndexs[i] = 0;
		}

		blockWidth = imf.getBlockWidth();
		blockHeight = imf.getBlockHeight();
		wLen = width / blockWidth;
		hLen = height / blockHeight;
		lastBlockWidth = blockWidth;
		lastBlockHeight = blockHeight;
		// Example: a 5000-pixel-wide image with 1024-pixel blocks gives 4 full columns plus one of
		// 904 pixels, so wLen = 5 and lastBlockWidth = 904.
		if(width%blockWidth!=0){
			wLen++;
			lastBlockWidth = width%blockWidth;
		}
		if(height%blockHeight!=0){
			hLen++;
			lastBlockHeight = height%blockHeight;
		}
		// Total quads around the whole sphere, 6 per block column; with wLen = 5 that is 30 quads
		// and 31 vertex columns.
		int wCount = wBVCount * wLen;
		int hCount = hBVCount * hLen;
		
		int wVCount = wCount + 1;
		int hVCount = hCount + 1;
		
		// Walking the global grid row by row means each block receives its own 7 by 4 vertices in
		// row-major order. That is the layout spriteTexcoords and indices assume, and every block
		// ends with exactly 84 floats.
		for(int h = 0;h<hVCount;h++){
			int hi = h% hBVCount;
			int hl = h/ hBVCount;
			
			double tv = 1.0d*h/hCount; 
			
			// Latitude runs from +pi/2 at h = 0 (y = 1) down to -pi/2 at h = hCount.
			double deltT = Math.PI*(0.5D - tv);
			double cosdeltT = Math.cos(deltT);
			double sindeltT = Math.sin(deltT);
			
			for(int w = 0;w<wVCount;w++){
				int wi = w%wBVCount;
				int wl = w/wBVCount;
				
				int bindex = wl + wLen*hl;
				
				// tu runs from 0 to 2, so deltP sweeps longitude from pi down to -pi. The vertices
				// at w = 0 and w = wCount land on the same position but are stored as separate
				// vertices.
				double tu = 2.0D*w/wCount;
				double deltP = Math.PI- Math.PI*tu;
				double z = cosdeltT*Math.cos(deltP);
				double x = cosdeltT*Math.sin(deltP);
				double y = sindeltT;
				
				
				// Vertex (w, h) belongs to block (w/6, h/3). The last grid column and row have no
				// block of their own, since wl would equal wLen or hl would equal hLen, so they
				// are only handed to neighbours by the branches below.
				if(w!=wCount&&h!=hCount){
					blockVertices[bindex][blockIndexs[bindex]++] = (float) x;
					blockVertices[bindex][blockIndexs[bindex]++] = (float) y;
					blockVertices[bindex][blockIndexs[bindex]++] = (float) z;
				}
				
				// vertices on block borders are shared with the neighbouring blocks to the left / above
				if (wi == 0 && w!=0) {
					// Corners in inner block rows (hi == 0, h != 0) are skipped here and handled
					// by the corner branch, so no block gets them twice.
					if (hi != 0 || h == 0) {
						bindex--;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) x;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) y;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) z;
						bindex++;
					}
					
				}
				
				if (hi == 0 && h!=0) {
					// Inner corners are again left to the corner branch.
					if (wi != 0 || w== 0) {
						bindex -= wLen;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) x;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) y;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) z;
						bindex+=wLen;
					}
				}
					
				// A corner can be shared by up to four blocks. The left and upper neighbours get
				// it unless they lie beyond the last row or column, and the upper-left block
				// always does.
				if (wi == 0 && w!=0&&hi==0&&h!=0) {
					int cindex = bindex;
					bindex = cindex - 1;
					if(h!=hCount){
						blockVertices[bindex][blockIndexs[bindex]++] = (float) x;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) y;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) z;
					}
					if(w!=wCount){
						bindex = cindex - wLen;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) x;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) y;
						blockVertices[bindex][blockIndexs[bindex]++] = (float) z;
					}
					bindex = cindex - wLen - 1;
					blockVertices[bindex][blockIndexs[bindex]++] = (float) x;
					blockVertices[bindex][blockIndexs[bindex]++] = (float) y;
					blockVertices[bindex][blockIndexs[bindex]++] = (float) z;
				}
			}

		}

		// A full block maps u = w/6 and v = h/3 over its local grid, so one buffer serves every
		// full block.
		float spriteTexcoords[] = new float[(wBVCount + 1) * (hBVCount + 1) * 2];
		int vindex = 0;
		int wCount1 = wBVCount + 1;
		int hCount1 = hBVCount + 1;
		for (int h = 0; h < hCount1; ++h) {
			double tv = 1.0D * h / hBVCount;
			for (int w = 0; w < wCount1; ++w) {
				double tu = 1.0D * w / wBVCount;
				spriteTexcoords[vindex++] = (float) tu;
				spriteTexcoords[vindex++] = (float) tv;
			}
		}
		
		
		if(lastBlockWidth!=blockWidth){
			// Example: lastBlockWidth 904 and blockWidth 1024 give ld = 903/1024, about 0.882, so
			// in the last column u runs from 0 to about 0.882 and the mesh samples only the left
			// part of its texture.
			double ld = 1.0d*(lastBlockWidth-1)/blockWidth;
			float spriteTexcoords2[] = new float[(wBVCount + 1) * (hBVCount + 1) * 2];
			vindex = 0;
			for (int h = 0; h < hCount1; ++h) {
				double tv = 1.0D * h / hBVCount;
				for (int w = 0; w < wCount1; ++w) {
					double tu = 1.0D * w*ld / wBVCount;
					spriteTexcoords2[vindex++] = (float) tu;
					spriteTexcoords2[vindex++] = (float) tv;
				}
			}
			texBuffer2 = IBufferFactory.newFloatBuffer(spriteTexcoords2.length);
			texBuffer2.put(spriteTexcoords2);
			texBuffer2.position(0);
		}
		
		if(lastBlockHeight!=blockHeight){
			// The same scaling applied to v, for blocks in a partial last row.
			double ld = 1.0d*(lastBlockHeight-1)/blockHeight;
			float spriteTexcoords3[] = new float[(wBVCount + 1) * (hBVCount + 1) * 2];
			vindex = 0;
			for (int h = 0; h < hCount1; ++h) {
				double tv = 1.0D * h *ld / hBVCount;
				for (int w = 0; w < wCount1; ++w) {
					double tu = 1.0D * w/ wBVCount;
					spriteTexcoords3[vindex++] = (float) tu;
					spriteTexcoords3[vindex++] = (float) tv;
				}
			}
			texBuffer3 = IBufferFactory.newFloatBuffer(spriteTexcoords3.length);
			texBuffer3.put(spriteTexcoords3);
			texBuffer3.position(0);
		}
		
		// The bottom-right block needs both u and v scaled when both its width and its height are
		// partial.
		if(lastBlockWidth!=blockWidth && lastBlockHeight!=blockHeight){
			double ld2 = 1.0d*(lastBlockHeight-1)/blockHeight;
			double ld = 1.0d*(lastBlockWidth-1)/blockWidth;
			float spriteTexcoords4[] = new float[(wBVCount + 1) * (hBVCount + 1) * 2];
			vindex = 0;
			for (int h = 0; h < hCount1; ++h) {
				double tv = 1.0D * h *ld2 / hBVCount;
				for (int w = 0; w < wCount1; ++w) {
					double tu = 1.0D * w*ld / wBVCount;
					spriteTexcoords4[vindex++] = (float) tu;
					spriteTexcoords4[vindex++] = (float) tv;
				}
			}
			texBuffer4 = IBufferFactory.newFloatBuffer(spriteTexcoords4.length);
			texBuffer4.put(spriteTexcoords4);
			texBuffer4.position(0);
		}
		
		
		// Each local quad becomes two triangles, (sw0, sw1, sw3) and (sw0, sw3, sw2), with sw0
		// top-left and sw3 bottom-right. This winding together with glFrontFace(GL_CW) in render
		// decides which side faces front. The largest index is 27, which fits in a short.
		short indices[] = new short[wBVCount * hBVCount * 3 * 2];
		int iindex = 0;
		for (int h = 0; h < hBVCount; ++h) {
			int t0 = h * wCount1;
			int t1 = t0 + wCount1;
			for (int w = 0; w < wBVCount; ++w) {
				int sw0 = t0 + w;
				int sw1 = sw0 + 1;
				int sw2 = t1 + w;
				int sw3 = sw2 + 1;
				indices[iindex++] = (short) sw0;
				indices[iindex++] = (short) sw1;
				indices[iindex++] = (short) sw3;

				indices[iindex++] = (short) sw0;
				indices[iindex++] = (short) sw3;
				indices[iindex++] = (short) sw2;
			}
		}

		// Indexed like imf's blocks and textureIds, so block i, its vertices and its texture share
		// one index.
		vertexBuffers = new FloatBuffer[bcnt];

		for (int i = 0; i < vertexBuffers.length; i++) {
			vertexBuffers[i] = IBufferFactory.newFloatBuffer(blockVertices[i].length);
			vertexBuffers[i].put(blockVertices[i]);
			vertexBuffers[i].position(0);
		}

		texBuffer = IBufferFactory.newFloatBuffer(spriteTexcoords.length);
		texBuffer.put(spriteTexcoords);
		texBuffer.position(0);

		indexBuffer = IBufferFactory.newShortBuffer(indices.length);
		indexBuffer.put(indices);
		indexBuffer.position(0);
		
		textureIds = new int[bcnt];

	}
	
	/**
	 * Uploads every block in one pass. Each block is destroyed afterwards, and render's loop
	 * treats a destroyed block as already uploaded.
	 */
	private void bindTextures(GL10 gl){
		for(int i =0;i<textureIds.length;i++){
			ImageFormat.ImageBlock block = this.imf.getBlock(i);
			Bitmap bm = block.createBitmap();
			
			this.textureIds[i] = loadTexture(gl,bm);
			bm.recycle();
			block.destroy();
		}
	}
	
	/**
	 * Block i sits at column i%wLen and row i/wLen, the inverse of bindex in init. The last column
	 * uses texBuffer2 when the width is partial, the last row uses texBuffer3, and the
	 * bottom-right block uses texBuffer4 when both are partial. It relies on the client states
	 * that render enables.
	 */
	public void renderBlock(GL10 gl,int i){
		if(this.textureIds!=null){
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[i]);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			
			int wl = i%wLen;
			int hl = i/wLen;
			if(lastBlockWidth!=blockWidth && lastBlockHeight==blockHeight){
				if(wl==wLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer2);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer);
				}
			}else  if(lastBlockHeight!=blockHeight && lastBlockWidth==blockWidth){
				if(hl==hLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer3);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer);
				}
			}else if(lastBlockHeight!=blockHeight && lastBlockWidth!=blockWidth){
				if(wl==wLen-1&&hl!=hLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer2);
				}else if(hl==hLen-1&&wl!=wLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer3);
				}else if(wl==wLen-1&&hl==hLen-1){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer4);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,texBuffer);
				}
			}else{
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
			}
			 
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0,vertexBuffers[i]);
			gl.glDrawElements(GL10.GL_TRIANGLES, wBVCount * hBVCount * 3 * 2,GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
	}
	
	/**
	 * Compares render's upload count with the block count, so imf must not be null.
	 */
	public boolean isBlockBinded(){
		return bindNum==imf.getBlockCount();
	}
	
	/**
	 * If init has not run, it runs onCreated first. Blocks before the first pending one are drawn
	 * with their textures; the pending one is uploaded and drawn, and the loop stops, so later
	 * blocks are skipped that frame. A pano of 10 blocks is complete after its 10th frame.
	 */
	@Override
	public synchronized void render(GL10 gl){
		if(this.imf!=null){
			if(textureIds==null){
				this.onCreated(null, null);
			}
			// render holds the body's lock, the one destroy takes before it clears the buffers,
			// imf, renderView and textureIds, so none of them is cleared during a frame.
			synchronized (textureIds) {
				gl.glFrontFace(GL10.GL_CW);
				gl.glEnable(GL10.GL_DEPTH_TEST);
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				// at most one pending block is uploaded as a texture per frame
				for(int i =0;i<textureIds.length;i++){
					
					ImageFormat.ImageBlock block = this.imf.getBlock(i);
					if(block!=null&&!block.isDestroyed()){
						Bitmap bm = block.createBitmap();
						this.textureIds[i] = loadTexture(gl,bm);
						bm.recycle();
						block.destroy();
						bindNum++;
						renderBlock(gl,i);
						break;
					}else{
						renderBlock(gl,i);
					}
				}
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			}
			// Keeps frames coming until every block is uploaded, because each frame uploads only
			// one block.
			if(this.imf!=null&&bindNum<this.imf.getBlockCount()){
				renderView.requestRender();
			}
			
		}
	}

}
