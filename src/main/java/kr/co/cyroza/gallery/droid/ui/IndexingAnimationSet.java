package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;

/**
 * @ClassName IndexingAnimationSet.java
 */
public class IndexingAnimationSet extends AnimationSet {

	/**
	 * This class only stores both indices and never reads them itself. Both start at 0 until they
	 * are set.
	 */
	private int slideIndex = 0;// 적용 가능한 모션 인덱스
	private int imageIndex = 0; //해당 이미지의 인덱스

	/**
	 * 생성자
	 * 
	 * @Method Name : IndexingAnimationSet
	 * @param context
	 * @param attrs
	 */
	public IndexingAnimationSet(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * 생성자
	 * 
	 * @Method Name : IndexingAnimationSet
	 * @param shareInterpolator
	 */
	public IndexingAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);

	}

	/**
	 * 설정된 index를 반환한다.
	 * 
	 * @Method Name : getSlideIndex
	 */
	public int getSlideIndex() {
		return slideIndex;
	}

	/**
	 * 설정하는 슬라이드 애니메이션 연출 유형 인덱스 값
	 * 
	 * @Method Name : setSlideIndex
	 * @param slideIndex
	 */
	public void setSlideIndex(int slideIndex) {
		this.slideIndex = slideIndex;
	}

	/**
	 * 설정된 index를 반환한다.
	 * 
	 * @Method Name : getImageIndex
	 */
	public int getImageIndex() {
		return imageIndex;
	}

	/**
	 * 해당 이미지의 인덱스 값을 저장한다.
	 * 
	 * @Method Name : setImageIndex
	 * @param imageIndex
	 */
	public void setImageIndex(int imageIndex) {
		this.imageIndex = imageIndex;
	}

}
