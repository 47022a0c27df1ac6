/*
 * Lets an implementer be handed a Post and return it afterwards.
 */
package com.pelverel.karmamachine.reddit;

import com.pelverel.areddit.things.Post;

public interface PostListener {

	public abstract void setPost(Post post);
	
	public abstract Post getPost();

}
