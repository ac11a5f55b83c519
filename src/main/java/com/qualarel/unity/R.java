package com.qualarel.unity;

public final class R
{
	private R() { } // Hide the constructor

	public static final class id
	{
		private id() { } // Hide the constructor

		public static final int native_share_app_icon;
		public static final int native_share_app_name;
		public static final int native_share_grid_view_holder;

		static
		{
			native_share_app_icon = 2131099874;
			native_share_app_name = 2131099875;
			native_share_grid_view_holder = 2131099876;
		}
	}

	public static final class layout
	{
		private layout() { } // Hide the constructor

		public static final int native_share_custom_dialog_holder;
		public static final int native_share_grid_element;
		public static final int native_share_grid_view;

		static
		{
			native_share_custom_dialog_holder = 2131230758;
			native_share_grid_element = 2131230759;
			native_share_grid_view = 2131230760;
		}
	}

	public static final class style
	{
		private style() { } // Hide the constructor

		public static final int Theme_NativeShareTransparent = 2131427338;
	}
}
